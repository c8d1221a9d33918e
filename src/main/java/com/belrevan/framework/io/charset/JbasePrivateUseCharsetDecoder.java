package com.belrevan.framework.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/*
 * Private use area bytes are transformed to unicode characters in the private
 * area 
 */

public class JbasePrivateUseCharsetDecoder extends CharsetDecoder {
	private CharsetDecoder _baseDecoder = null;
	private static final int BUFFER_INCREMENT = 64;

	protected JbasePrivateUseCharsetDecoder(JbasePrivateUseCharset charset,
			CharsetDecoder baseDecoder) {
		super(charset, baseDecoder.averageCharsPerByte(), baseDecoder
				.maxCharsPerByte());

		_baseDecoder = baseDecoder;
	}

	/**
	 * Forwarded so that the base decoder, which does the actual UTF-8 work, uses the same error
	 * actions as this decoder.
	 */
	protected void implOnMalformedInput(CodingErrorAction newAction) {
		_baseDecoder.onMalformedInput(newAction);
	}

	protected void implOnUnmappableCharacter(CodingErrorAction newAction) {
		_baseDecoder.onUnmappableCharacter(newAction);
	}

	/**
	 * The CharsetDecoder constructor calls implReplaceWith before _baseDecoder is assigned, so the
	 * field can still be null here.
	 */
	protected void implReplaceWith(String s) {
		if (_baseDecoder != null) {
			_baseDecoder.replaceWith(s);
		}
	}

	protected CoderResult decodeLoop(ByteBuffer inBytesBuffer,
			CharBuffer outCharBuffer) {

		ByteBuffer tmpByteBuffer = ByteBuffer.allocate(BUFFER_INCREMENT);

		int pos = inBytesBuffer.position();

		while (pos < inBytesBuffer.limit()) {

			if (!outCharBuffer.hasRemaining()) {
				return CoderResult.OVERFLOW;
			}

			byte b = inBytesBuffer.get(pos);

			char replacementCharacter = 0;

			// The byte is taken as unsigned so that 0xF8 to 0xFF compare as large values.
			// Or-ing with 0xF800 maps them, for example turning 0xFD into U+F8FD.
			short unsignedByte = (short) (0xff & b);
			if (unsignedByte >= 0xf8)
				replacementCharacter = (char) (0xf800 | unsignedByte);

			else {
				tmpByteBuffer = checkBuffer(tmpByteBuffer, 1);
				tmpByteBuffer.put(b);
			}

			// Pending bytes are decoded before the private-use char is written, which keeps
			// the output in input order. The input position moves over the bytes decoded.
			if (replacementCharacter > 0
					|| pos + 1 == inBytesBuffer.limit()) {
				CoderResult result = appendBuffer(tmpByteBuffer, outCharBuffer, replacementCharacter > 0);
				inBytesBuffer.position(inBytesBuffer.position() + tmpByteBuffer.position());
				if (!result.isUnderflow() || tmpByteBuffer.hasRemaining()) {
					return result;
				}

				if (replacementCharacter > 0) {
					if (!outCharBuffer.hasRemaining()) {
						return CoderResult.OVERFLOW;
					}
					outCharBuffer.put(replacementCharacter);
					inBytesBuffer.position(pos + 1);
				}
				tmpByteBuffer.clear();
			}

			pos++;
		}
		return CoderResult.UNDERFLOW;
	}

	/**
	 * Growth example: with capacity 64, position 64 and 1 byte needed, the new capacity is 1 + 64
	 * + 64 = 129.
	 */
	protected ByteBuffer checkBuffer(ByteBuffer buffer, int newDataLength) {
		if (newDataLength + buffer.position() > buffer.capacity()) {
			ByteBuffer buf = buffer.duplicate();
			buf.flip();
			int bufferIncrement = (buffer.capacity() / BUFFER_INCREMENT)
					* BUFFER_INCREMENT;
			buffer = ByteBuffer.allocate(newDataLength + buffer.position()
					+ bufferIncrement);
			buffer.put(buf);
		}
		return buffer;
	}

	/**
	 * Decodes the pending run into the free output space. A private-use byte ends the run, so a
	 * sequence cut off before it is malformed; at the end of the input it stays pending for more
	 * bytes.
	 */
	private CoderResult appendBuffer(ByteBuffer buffer, CharBuffer charBuffer, boolean endOfRun) {
		buffer.flip();
		_baseDecoder.reset();
		return _baseDecoder.decode(buffer, charBuffer, endOfRun);
	}
}
