/*
 * Builds a byte message in one array where body bytes are appended forward from a fixed middle
 * offset and header bytes can later be prepended before it. put methods append at the buffer
 * position, push methods write backwards from getStartOffset(), and the live data always spans
 * getStartOffset() up to the position. After flip, get methods read that span in order; writeTo
 * and readFrom move it to or from a stream or ByteBuffer.
 */
package com.belrevan.framework.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PrefixByteBuffer {
	ByteBuffer buffer;
	/**
	 * The first 1024 bytes are room for pushed prefix bytes and the rest for appended data; resize
	 * replaces this array, so a reference taken earlier from getBackingArray no longer refers to
	 * the live array.
	 */
	byte[] backingArray = new byte[2048];
	int _bufStart;
	/**
	 * Index just before the first live byte; clear sets it to 1023 and each push moves it down to
	 * at most -1, leaving room for 1024 prefix bytes.
	 */
	int _prefixPosition;
	public final static int CHUNK_SIZE = 1024;
	
	public PrefixByteBuffer() {
		buffer = ByteBuffer.wrap(backingArray);
		_bufStart = CHUNK_SIZE;
		clear();
	}
	
	public int length() {
		// Example: after clear the position is 1024 and the start offset is 1024, so the length is
		// 0; two putByte calls and one pushInt give 1026 - 1020 = 6.
		return buffer.position() - _prefixPosition - 1;
	}

	
	/**
	 * Sets the limit to the end of the data and moves the position back to the first prefix byte,
	 * so get calls read prefix and body in order.
	 */
	public void flip() {
		buffer.flip();
		buffer.position(getStartOffset());
	}

	public void clear() {
		buffer.clear();
		_prefixPosition = _bufStart - 1;
		buffer.position(_bufStart);
	}

	private void resize(int newCapacity) {
		// we need to increase the capacity.
		// First check if it's needed, then copy the data across at the same offsets.

		if (newCapacity + _bufStart <= buffer.capacity()) return;
		
		// Example: with capacity 2048 and a request of 2000, 2000 + 1024 exceeds 2048, so the new
		// array holds max(4096, 2000) + 1024 = 5120 bytes.
		newCapacity = Math.max(buffer.capacity() << 1, newCapacity) + _bufStart;			
		byte[] newAr = new byte[newCapacity];
		
		int oldPos = buffer.position();
		buffer.flip();
		buffer.position(getStartOffset());
		// Copies the live span to the same offsets in the new array, so the start offset and the
		// saved position stay valid after the swap.
		buffer.get(newAr, buffer.position(), buffer.remaining());
		backingArray = null;
		backingArray = newAr;
		buffer = ByteBuffer.wrap(backingArray);
		buffer.position(oldPos);
	}
	
	public void writeTo(OutputStream os) throws IOException {
		os.write(backingArray, getStartOffset(), length());
		os.flush();
		clear();
	}
	
	public void writeTo(ByteBuffer buf) {
		buf.put(backingArray, getStartOffset(), length());
		clear();
	}
	
	public void readFrom(InputStream is, int length) throws IOException {
		int thisRead = 0;
		int bytesRead = 0;
		clear();
		resize(length);
		// InputStream.read may return fewer bytes than asked, so this loops until exactly length
		// bytes have arrived; end of stream before that throws IOException.
		while (bytesRead != length) {
			if (-1 == (thisRead = is.read(backingArray, buffer.position() + bytesRead, length - bytesRead))) {
				throw new IOException("Server disconnected");
			}
			bytesRead += thisRead;
		}
		// The position moves only once all reads are done, because each read target is computed as
		// the unmoved position plus bytesRead.
		buffer.position(buffer.position()+length);
	}
	
	public void readFrom(ByteBuffer buf) {
		clear();
		resize(buf.remaining());
		buffer.put(buf);
	}
	
	public byte[] getBackingArray() {
		return this.backingArray;
	}
	
	public int getStartOffset() {
		return _prefixPosition + 1;
	}
	
	public void putByte(int b) {
		if (buffer.position() >= backingArray.length) {
			resize(buffer.position() + 1);
		}
		buffer.put((byte) b);
	}
	
	public void putBytes(byte[] b) {
		if (buffer.position() + b.length >= backingArray.length) {
			resize(buffer.position() + b.length);
		}
		buffer.put(b);
	}

	public void putUTF8(String s) throws IOException {
		byte[] utf8 = s.getBytes("UTF-8");
		// Writes a two-byte big-endian length, then the bytes; "é" gives 0x00 0x02 0xC3 0xA9.
		putByte((utf8.length >>>  8) & 0xFF);
		putByte((utf8.length >>>  0) & 0xFF);
		putBytes(utf8);
	}
		 
	public void putInt(int v) {
		if (buffer.position() + ByteTools.SIZE_OF_AN_INT_IN_BYTES >= backingArray.length) {
			resize(buffer.position() + ByteTools.SIZE_OF_AN_INT_IN_BYTES);
		}
		buffer.put((byte) ((v >>> 24) & 0xFF));
		buffer.put((byte) ((v >>> 16) & 0xFF));
		buffer.put((byte) ((v >>> 8) & 0xFF));
		buffer.put((byte) ((v >>> 0) & 0xFF));
	}
	
	/**
	 * Each push lands before the earlier ones, so prefix fields must be pushed in the reverse of
	 * their reading order.
	 */
	public void pushByte(int b) throws BufferOverflowException {
		_prefixPosition--;
		if (_prefixPosition < -1) {
			throw new BufferOverflowException();
		}
		buffer.put(getStartOffset(), (byte) b);
	}
	
	public void pushBytes(byte[] b) throws BufferOverflowException {
		_prefixPosition -= b.length;
		if (_prefixPosition < -1) {
			throw new BufferOverflowException();
		}
		System.arraycopy(b, 0, getBackingArray(), getStartOffset(), b.length);
	}
	
	public void pushInt(int v) {
		_prefixPosition-=ByteTools.SIZE_OF_AN_INT_IN_BYTES;
		if (_prefixPosition < -1) {
			throw new BufferOverflowException();
		}
		buffer.put(getStartOffset(), (byte) ((v >>> 24) & 0xFF));
		buffer.put(getStartOffset()+1, (byte) ((v >>> 16) & 0xFF));
		buffer.put(getStartOffset()+2, (byte) ((v >>> 8) & 0xFF));
		buffer.put(getStartOffset()+3, (byte) ((v >>> 0) & 0xFF));
	}
	
	public byte getByte() {
		return buffer.get();
	}
	
	public int getInt() {
		// Masking with 0xFF stops negative bytes from sign-extending; the big-endian order matches
		// putInt and pushInt.
		int ch1 = buffer.get() & 0xFF;
		int ch2 = buffer.get() & 0xFF;
		int ch3 = buffer.get() & 0xFF;
		int ch4 = buffer.get() & 0xFF;
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}
	
	public void getBytes(byte[] buf) {
		buffer.get(buf);
	}
	
	public void getBytes(ByteBuffer bBuf) {
		// Fills bBuf from its position to its limit through its backing array, then marks it full.
		buffer.get(bBuf.array(), bBuf.position(), bBuf.remaining());
		bBuf.position(bBuf.limit());
	}
	
	public String getUTF8() throws IOException {
		int utflen = (buffer.get() & 0xFF) << 8;
		utflen += (buffer.get() & 0xFF);
		
		if (utflen > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		
		// Decodes straight from backingArray at the buffer position, which holds because buffer
		// wraps that array from index 0.
		String s = new String(backingArray, buffer.position(), utflen, "UTF-8");
		buffer.position(buffer.position() + utflen);
		return s;
	}
	
}
