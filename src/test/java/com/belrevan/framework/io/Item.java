/*
 * Test type that round-trips through the jBASE wire format. writeObject emits name, count, data,
 * bytes and child in that order, and readObject takes them back in the same order, so the two must
 * change together. The nested Factory turns TYPE back into an empty Item for the reader to fill.
 * equals compares every field, following child recursively, so tests can check a round trip with
 * assertEquals.
 */
package com.belrevan.framework.io;

import com.belrevan.framework.io.exception.UnknownTypeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * A caller's own type: a string, an int, a byte[], a ByteObject and a nested Item (or null).
 */
public class Item implements JBaseSerializable {
	public static final int TYPE = 1001;

	String name;
	int count;
	byte[] data;
	ByteObject bytes = new ByteObject();
	Item child;

	public Item() {
	}

	public Item(String name) {
		this(name, 0, new byte[0], "", null);
	}

	public String getName() {
		return name;
	}

	public Item(String name, int count, byte[] data, String bytes, Item child) {
		this.name = name;
		this.count = count;
		this.data = data;
		// The string's default-charset bytes go into the ByteObject's 64-byte buffer, leaving its
		// position at their length, so the string must fit in 64 bytes.
		this.bytes.getByteBuffer().put(bytes.getBytes());
		this.child = child;
	}

	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		out.writeObject(name);
		out.writeInt(count);
		out.writeObject(data);
		out.writeObject((IByteObject) bytes);
		out.writeObject((JBaseSerializable) child);
	}

	public void readObject(JBaseObjectReader in, int version) throws IOException, ClassNotFoundException {
		name = in.readString();
		count = in.readInt();
		data = in.readBytes();
		// Passing null asks the reader for a new byte object rather than appending into the one
		// already held.
		bytes = (ByteObject) in.readObject((IByteObject) null);
		child = (Item) in.readObject();
	}

	public int getType() {
		return TYPE;
	}

	public int getVersion() {
		return 2;
	}

	public boolean equals(Object o) {
		Item i = (Item) o;
		return name.equals(i.name) && count == i.count && Arrays.equals(data, i.data)
			&& Arrays.equals(bytes.getBytes(), i.bytes.getBytes()) && Objects.equals(child, i.child);
	}

	public int hashCode() {
		return count;
	}

	/** The caller's factory: creates Items and knows no other type. */
	public static class Factory extends ObjectFactory {
		protected JBaseSerializable createObject(int objectType) throws UnknownTypeException {
			if (objectType == TYPE) {
				return new Item();
			}
			throw new UnknownTypeException("Unknown type " + objectType);
		}
	}
}
