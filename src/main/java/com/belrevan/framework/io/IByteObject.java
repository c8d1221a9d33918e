package com.belrevan.framework.io;

import java.nio.ByteBuffer;

/**
 * An object whose content is the bytes of a ByteBuffer, from index 0 up to its position.
 */
public interface IByteObject {

	/**
	 * @return The buffer holding the bytes
	 */
	ByteBuffer getByteBuffer();

	/**
	 * @param bBuf The buffer holding the bytes
	 */
	void setByteBuffer(ByteBuffer bBuf);
}
