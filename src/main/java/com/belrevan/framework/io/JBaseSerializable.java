package com.belrevan.framework.io;

import java.io.IOException;

/**
 * An object that can be written with a JBaseObjectWriter and read back with a
 * JBaseObjectReader. The type id tells an ObjectFactory which class to create
 * when the object is read.
 */
public interface JBaseSerializable {

	/**
	 * Write the object's fields.
	 * @param out Writer to write to
	 * @param version Version of the class, as given by getVersion()
	 * @throws IOException
	 */
	void writeObject(JBaseObjectWriter out, int version) throws IOException;

	/**
	 * Read the object's fields, in the order writeObject wrote them.
	 * @param in Reader to read from
	 * @param version Version of the class that wrote the object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	void readObject(JBaseObjectReader in, int version) throws IOException, ClassNotFoundException;

	/**
	 * @return The type id written ahead of the object
	 */
	int getType();

	/**
	 * @return The version of the class written ahead of the object
	 */
	int getVersion();
}
