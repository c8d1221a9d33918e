package com.belrevan.framework.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/*
 * Unicode characters in the private area U+F8F8 to U+F8FF are transformed
 * back to the bytes 0xF8 to 0xFF
 */

public class JbasePrivateUseCharsetEncoder extends CharsetEncoder {
	private CharsetEncoder _baseEncoder = null;
	private static final int BUFFER_SIZE = 64;

	protected JbasePrivateUseCharsetEncoder(JbasePrivateUseCharset charset,
			CharsetEncoder baseEncoder) {
		super(charset, baseEncoder.averageBytesPerChar(), baseEncoder
				.maxBytesPerChar());

		_baseEncoder = baseEncoder;
	}

	/**
	 * Forwarded so that the base encoder, which does the actual work, uses the same error
	 * actions as this encoder.
	 */
	protected void implOnMalformedInput(CodingErrorAction newAction) {
		_baseEncoder.onMalformedInput(newAction);
	}

	protected void implOnUnmappableCharacter(CodingErrorAction newAction) {
		_baseEncoder.onUnmappableCharacter(newAction);
	}

	/**
	 * The CharsetEncoder constructor calls implReplaceWith before _baseEncoder is assigned, so the
	 * field can still be null here.
	 */
	protected void implReplaceWith(byte[] newReplacement) {
		if (_baseEncoder != null) {
			_baseEncoder.replaceWith(newReplacement);
		}
	}

	/**
	 * Other chars collect in a 64-char buffer, which is encoded by the base encoder when it is
	 * full, when a private-use char arrives or at the last char. The input position advances
	 * over the chars encoded; a high surrogate left at the end of the buffer stays in it for its
	 * pair.
	 */
	protected CoderResult encodeLoop(CharBuffer inCharBuffer,
			ByteBuffer outByteBuffer) {
		CharBuffer tmpCharBuffer = CharBuffer.allocate(BUFFER_SIZE);
		int pos = inCharBuffer.position();
		while (pos < inCharBuffer.limit()) {

			if (!outByteBuffer.hasRemaining()) {
				return CoderResult.OVERFLOW;
			}

			char c = inCharBuffer.get(pos);

			// 0 means no private-use char. The bytes 0xF8 to 0xFF are all negative.
			byte replacementByte = 0;

			if (c >= 0xf8f8 && c <= 0xf8ff) {
				replacementByte = (byte) (c & 0xff);
			} else {
				tmpCharBuffer.put(c);
			}

			if (replacementByte != 0 || tmpCharBuffer.remaining() == 0
					|| pos + 1 == inCharBuffer.limit()) {
				CoderResult result = appendBuffer(tmpCharBuffer, outByteBuffer, replacementByte != 0);
				inCharBuffer.position(inCharBuffer.position() + tmpCharBuffer.position());
				if (!result.isUnderflow()) {
					return result;
				}

				if (replacementByte != 0) {
					if (!outByteBuffer.hasRemaining()) {
						return CoderResult.OVERFLOW;
					}
					outByteBuffer.put(replacementByte);
					inCharBuffer.position(pos + 1);
				}
				tmpCharBuffer.compact();
			}

			pos++;
		}
		return CoderResult.UNDERFLOW;
	}

	/**
	 * Encodes the pending run into the free output space. A private-use char ends the run, so a
	 * high surrogate left before it is malformed; otherwise it stays pending for its pair.
	 */
	private CoderResult appendBuffer(CharBuffer buffer, ByteBuffer byteBuffer, boolean endOfRun) {
		buffer.flip();
		_baseEncoder.reset();
		return _baseEncoder.encode(buffer, byteBuffer, endOfRun);
	}
}
