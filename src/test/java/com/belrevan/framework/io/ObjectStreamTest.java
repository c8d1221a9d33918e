/*
 * Round-trip tests for IOJBaseObjectWriter and IOJBaseObjectReader over length-prefixed frames.
 * Streams are built either by the writer or byte by byte with frame. frameBody cuts one body out
 * again, so its marker bytes can be checked or fed to the reader's byte-array constructor.
 * Hand-built frames cover the server's error and OK answers and each way a frame is rejected.
 */
package com.belrevan.framework.io;

import static org.junit.jupiter.api.Assertions.*;

import com.belrevan.framework.io.exception.UnexpectedCharacterException;
import com.belrevan.framework.io.exception.UnknownTypeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ObjectStreamTest {

	private final ObjectFactory factory = new Item.Factory();

	static Item item(int dataLength) {
		byte[] data = new byte[dataLength];
		for (int i = 0; i < data.length; i++) {
			// Values wrap to a byte, so index 37 gives 259, stored as 3. The pattern repeats every
			// 256 bytes, which lets large items compress well.
			data[i] = (byte) (i * 7);
		}
		return new Item("caf\u00e9", 42, data, "raw bytes", new Item("child", -1, new byte[0], "", null));
	}

	/** The bytes of one frame after its 4-byte length prefix. */
	static byte[] frameBody(byte[] stream, int offset) {
		// The length is decoded with the same ByteTools helper that frame uses to write it, so the
		// two agree on byte order.
		int length = ByteTools.readInt(Arrays.copyOfRange(stream, offset, offset + 4));
		return Arrays.copyOfRange(stream, offset + 4, offset + 4 + length);
	}

	/** Builds a frame byte by byte: a Character is one byte, an Integer four, a String writeUTF's. */
	static byte[] frame(Object... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		for (Object p : parts) {
			if (p instanceof Character) {
				out.writeByte((Character) p);
			} else if (p instanceof Integer) {
				out.writeInt((Integer) p);
			} else {
				// writeUTF puts a two-byte length before the modified UTF-8 bytes, so "42" becomes
				// four bytes.
				out.writeUTF((String) p);
			}
		}
		byte[] frame = new byte[body.size() + 4];
		ByteTools.writeInt(frame, body.size());
		System.arraycopy(body.toByteArray(), 0, frame, 4, body.size());
		return frame;
	}

	private JBaseSerializable read(byte[] stream) throws Exception {
		return new IOJBaseObjectReader(factory, new ByteArrayInputStream(stream)).readRootObject();
	}

	@Test
	void writesFramesAndReadsThemBack() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		JBaseObjectWriter writer = new IOJBaseObjectWriter(os);
		writer.writeRootObject(item(10));
		writer.writeRootObject(item(3));
		byte[] stream = os.toByteArray();

		byte[] first = frameBody(stream, 0);
		assertEquals('[', first[0]);
		assertEquals('L', first[1]);
		assertEquals(']', first[first.length - 1]);

		JBaseObjectReader reader = new IOJBaseObjectReader(factory, new ByteArrayInputStream(stream));
		assertEquals(item(10), reader.readRootObject());
		assertEquals(item(3), reader.readRootObject());
		// The byte-array constructor reads a body whose length prefix has already been removed.
		assertEquals(item(10), new IOJBaseObjectReader(factory, first).readRootObject());
	}

	@Test
	void compressesFramesAtTheThreshold() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Compression is on with a threshold of 200, so the 5000-byte item is packed while
		// item(10) stays a plain 'L' frame.
		new IOJBaseObjectWriter(os, true, 200).writeRootObject(item(5000));
		// The stream size after the first frame is the offset of the second.
		int packedLength = os.size();
		new IOJBaseObjectWriter(os, true, 200).writeRootObject(item(10));
		byte[] stream = os.toByteArray();

		byte[] packed = frameBody(stream, 0);
		assertEquals("[GZIP", new String(packed, 0, 5, "US-ASCII"));
		assertEquals(']', packed[packed.length - 1]);
		assertTrue(packed.length < 5000);
		assertEquals('L', frameBody(stream, packedLength)[1]);

		JBaseObjectReader reader = new IOJBaseObjectReader(factory, new ByteArrayInputStream(stream));
		assertEquals(item(5000), reader.readRootObject());
		assertEquals(item(10), reader.readRootObject());
		assertEquals(item(5000), new IOJBaseObjectReader(factory, packed).readRootObject());
	}

	@Test
	void readsTheServersGenericAnswers() throws Exception {
		ErrorResponse error = (ErrorResponse) read(frame('[', 'L', 'I', 102, 'I', 0,
			'L', 'I', 403, 'I', 0, 's', "42", ';', 's', "S02", ';', 's', "Table not found", ';', ';', ';', ']'));
		assertEquals("Table not found", error.getMessage());
		assertEquals("42", error.getSQLError().getSQLClass());
		assertEquals("S02", error.getSQLError().getSQLSubClass());
		// SQL class "42" gives status -1, while "00" below gives 0.
		assertEquals(-1, error.getStatus());

		error = (ErrorResponse) read(frame('[', 'L', 'I', 102, 'I', 0,
			'L', 'I', 403, 'I', 0, 's', "00", ';', 's', "000", ';', 's', "", ';', ';', ';', ']'));
		assertEquals(0, error.getStatus());

		assertTrue(read(frame('[', 'L', 'I', 503, 'I', 0, 's', "OK", ';', ';', ']')) instanceof OKResponse);
		// A root object of type 1 followed straight by ';' reads as null.
		assertNull(read(frame('[', 'L', 'I', 1, ';', ']')));
	}

	@Test
	void rejectsBrokenFrames() throws Exception {
		IOException e = assertThrows(IOException.class, () -> read(frame('(', 'L', 'I', 1, ';', ']')));
		assertTrue(e.getMessage().contains("START OF ROOT OBJECT"));
		e = assertThrows(IOException.class, () -> read(frame('[', 'L', 'I', 1, ';', ')')));
		assertTrue(e.getMessage().contains("END OF ROOT OBJECT"));
		assertThrows(UnexpectedCharacterException.class, () -> read(frame('[', 'L', 'I', 1, ',', ']')));
		// Read in either byte order these four bytes give a negative length.
		e = assertThrows(IOException.class, () -> read(new byte[] { -1, -1, -1, -2, '[' }));
		assertTrue(e.getMessage().contains("Invalid length"));
		// Item.Factory throws UnknownTypeException for any type other than Item.TYPE, such as 77.
		assertThrows(UnknownTypeException.class, () -> read(frame('[', 'L', 'I', 77, 'I', 0, ';', ']')));
		// A string cannot stand as the root object.
		assertThrows(IOException.class, () -> read(frame('[', 's', "not an object", ';', ']')));
	}

	@Test
	void readsIntoBuffersThatHoldData() throws Exception {
		IOJBaseObjectReader reader = new IOJBaseObjectReader(factory, frameBody(frame('j', 'b', 3, 'x', 'y', 'z', ';', ';', 's', "!", ';'), 0));
		// readRootObject is not used here, so the reader is filled with bufferedRead before the
		// field reads.
		reader.bufferedRead();
		ByteObject bytes = new ByteObject();
		bytes.getByteBuffer().put((byte) 'a');
		// The ByteObject already holds 'a' at position 1, so the three bytes read are appended
		// after it rather than replacing it.
		reader.readObject((IByteObject) bytes);
		assertEquals("axyz", new String(bytes.getBytes(), "US-ASCII"));
		assertEquals("!", reader.readString());

		PrefixByteBuffer buffer = new PrefixByteBuffer();
		// A 3000-byte source must end up whole in the buffer.
		buffer.readFrom(ByteBuffer.wrap(new byte[3000]));
		assertEquals(3000, buffer.length());
	}
}
