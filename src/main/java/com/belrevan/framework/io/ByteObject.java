package com.belrevan.framework.io;

import java.nio.ByteBuffer;

/**
 * Holds bytes in a ByteBuffer, from index 0 up to the buffer's position.
 */
public class ByteObject implements IByteObject {

	private static final int BUFFER_INCREMENT = 64;

	private ByteBuffer _bBuf = ByteBuffer.allocate(BUFFER_INCREMENT);

	/**
	 * @see com.belrevan.framework.io.IByteObject#getByteBuffer()
	 */
	public ByteBuffer getByteBuffer() {
		return _bBuf;
	}

	/**
	 * @see com.belrevan.framework.io.IByteObject#setByteBuffer(java.nio.ByteBuffer)
	 */
	public void setByteBuffer(ByteBuffer bBuf) {
		_bBuf = bBuf;
	}

	/**
	 * @return The bytes held, from index 0 up to the buffer's position
	 */
	public byte[] getBytes() {
		ByteBuffer buf = _bBuf.duplicate();
		buf.flip();
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		return bytes;
	}
}
