package com.belrevan.framework.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class JbaseCharsetEncoder extends CharsetEncoder {
	private static final Charset baseCharset = Charset.forName("UTF-8");
	/** Encodes the chars between the marks. */
	protected final CharsetEncoder baseEncoder;

	protected JbaseCharsetEncoder(JbaseCharset charset) {
		this(charset, baseCharset.newEncoder());
	}

	/**
	 * @param charset The charset that creates this encoder
	 * @param baseEncoder Encodes the chars between the marks
	 */
	protected JbaseCharsetEncoder(Charset charset, CharsetEncoder baseEncoder) {
		super(charset, baseEncoder.averageBytesPerChar(), baseEncoder
				.maxBytesPerChar());
		this.baseEncoder = baseEncoder;
	}

	/**
	 * Works like the decoder in reverse. Non-mark chars collect in a 64-char buffer, which is
	 * encoded when it is full, when a mark arrives or at the last char.
	 */
	protected CoderResult encodeLoop(CharBuffer inCharBuffer,
			ByteBuffer outByteBuffer) {
		char[] characterBuffer = new char[64];
		CharBuffer tmpCharBuffer = CharBuffer.wrap(characterBuffer, 0,
				characterBuffer.length);
		int pos = inCharBuffer.position();
		while (pos < inCharBuffer.limit()) {

			if (!outByteBuffer.hasRemaining()) {
				return CoderResult.OVERFLOW;
			}

			char c = inCharBuffer.get(pos);

			// 0 means no mark. The mark bytes are all negative, so they are never 0.
			byte replacementByte = markByte(c);

			if (replacementByte == 0) {
				tmpCharBuffer.put(c);
			}

			// The buffer is flushed when full so that tmpCharBuffer never overflows its 64
			// chars. The input position advances over the chars encoded; a high surrogate
			// left at the end of the buffer stays in it for its pair.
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
	 * @param c A char of the input
	 * @return The mark byte that stands for c, or 0 when c goes through the base encoder
	 */
	protected byte markByte(char c) {
		if (c == JbaseCharset.uAM) {
			return JbaseCharset.AM;
		} else if (c == JbaseCharset.uVM) {
			return JbaseCharset.VM;
		} else if (c == JbaseCharset.uSVM) {
			return JbaseCharset.SVM;
		}
		return 0;
	}

	/**
	 * Encodes the pending run into the free output space. A mark ends the run, so a high
	 * surrogate left before it is malformed; otherwise it stays pending for its pair.
	 */
	private CoderResult appendBuffer(CharBuffer buffer, ByteBuffer byteBuffer, boolean endOfRun) {
		buffer.flip();
		baseEncoder.reset();
		return baseEncoder.encode(buffer, byteBuffer, endOfRun);
	}
}
