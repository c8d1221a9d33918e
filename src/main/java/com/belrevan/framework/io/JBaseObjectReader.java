package com.belrevan.framework.io;

import java.io.IOException;

/**
 * Reads objects in the jBASE wire format.
 * @see AbstractJBaseObjectReader
 */
public interface JBaseObjectReader {

	/**
	 * Read the next object: a String, a byte[], an IByteObject, a
	 * JBaseSerializable or null.
	 * @return The object read
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	Object readObject() throws IOException, ClassNotFoundException;

	/**
	 * Read the next object into the given instance.
	 * @param o Object to read into
	 * @return The object read
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	JBaseSerializable readObject(JBaseSerializable o) throws IOException, ClassNotFoundException;

	/**
	 * Read the next byte object into the given instance, or a new one when it is null.
	 * @param o Object to read into
	 * @return The object read, or null for a null object
	 * @throws IOException
	 */
	IByteObject readObject(IByteObject o) throws IOException;

	/**
	 * @return The next int
	 * @throws IOException
	 */
	int readInt() throws IOException;

	/**
	 * @return The next byte array
	 * @throws IOException
	 */
	byte[] readBytes() throws IOException;

	/**
	 * @return The next string
	 * @throws IOException
	 */
	String readString() throws IOException;

	/**
	 * Read one frame holding a root object.
	 * @return The root object, or null
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	JBaseSerializable readRootObject() throws IOException, ClassNotFoundException;

	/**
	 * Close the reader and what it reads from.
	 * @throws IOException
	 */
	void close() throws IOException;
}
