package com.belrevan.framework.io;

import java.io.IOException;

/**
 * Writes objects in the jBASE wire format.
 * @see AbstractJBaseObjectWriter
 */
public interface JBaseObjectWriter {

	/**
	 * @param i Integer to be written
	 * @throws IOException
	 */
	void writeInt(int i) throws IOException;

	/**
	 * @param s String to be written
	 * @throws IOException
	 */
	void writeObject(String s) throws IOException;

	/**
	 * @param data Byte array to be written
	 * @throws IOException
	 */
	void writeObject(byte[] data) throws IOException;

	/**
	 * @param o Byte object to be written, or null
	 * @throws IOException
	 */
	void writeObject(IByteObject o) throws IOException;

	/**
	 * @param o Object to be written, or null
	 * @throws IOException
	 */
	void writeObject(JBaseSerializable o) throws IOException;

	/**
	 * Write one frame holding the object and send it.
	 * @param o Root object
	 * @throws IOException
	 */
	void writeRootObject(JBaseSerializable o) throws IOException;

	/**
	 * Close the writer and what it writes to.
	 * @throws IOException
	 */
	void close() throws IOException;
}
