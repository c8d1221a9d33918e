package com.belrevan.framework.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JbaseCharsetEncoder extends CharsetEncoder {
	private static final Logger logger = 
		Logger.getLogger(JbaseCharsetEncoder.class.getName());

	private static final Charset baseCharset = Charset.forName("UTF-8");
	private static final CharsetEncoder baseEncoder = baseCharset.newEncoder();

	protected JbaseCharsetEncoder(JbaseCharset charset) {
		super(charset, baseEncoder.averageBytesPerChar(), baseEncoder
				.maxBytesPerChar());
	}

	/**
	 * Works like the decoder in reverse. Non-mark chars collect in a 64-char buffer, which is
	 * encoded when it is full, when a mark arrives or at the last char.
	 */
	protected CoderResult encodeLoop(CharBuffer inCharBuffer,
			ByteBuffer outByteBuffer) {
		// baseEncoder is static and shared by every instance, so it is reset before each use.
		baseEncoder.reset();
		char[] characterBuffer = new char[64];
		CharBuffer tmpCharBuffer = CharBuffer.wrap(characterBuffer, 0,
				characterBuffer.length);
		try {
			int pos = inCharBuffer.position();
			while (pos < inCharBuffer.limit()) {

				if (!outByteBuffer.hasRemaining()) {
					return CoderResult.OVERFLOW;
				}

				char c = inCharBuffer.get(pos);

				// 0 means no mark. The mark bytes are all negative, so they are never 0.
				byte replacementByte = 0;

				if (c == JbaseCharset.uAM) {
					replacementByte = JbaseCharset.AM;
				} else if (c == JbaseCharset.uVM) {
					replacementByte = JbaseCharset.VM;
				} else if (c == JbaseCharset.uSVM) {
					replacementByte = JbaseCharset.SVM;
				} else {
					tmpCharBuffer.put(c);
				}

				// The buffer is flushed when full so that tmpCharBuffer never overflows its 64
				// chars. The input position advances only after a successful flush.
				if (replacementByte != 0 || tmpCharBuffer.remaining() == 0
						|| pos + 1 == inCharBuffer.limit()) {
					if (!appendBuffer(tmpCharBuffer, outByteBuffer)) {
						return CoderResult.OVERFLOW;
					}

					if (replacementByte != 0) {
						outByteBuffer.put(replacementByte);
					}
					inCharBuffer.position(pos + 1);
				}

				pos++;
			}

		} catch (CharacterCodingException cce) {
			logger.log(Level.SEVERE, "Unable to encode", cce);
		}
		outByteBuffer.limit(outByteBuffer.position());
		return CoderResult.UNDERFLOW;
	}

	private boolean appendBuffer(CharBuffer buffer, ByteBuffer byteBuffer)
			throws CharacterCodingException {
		buffer.flip();
		ByteBuffer toWrite = baseEncoder.encode(buffer);
		if (toWrite.limit() > byteBuffer.remaining()) {
			return false;
		}
		byteBuffer.put(toWrite);
		buffer.clear();
		return true;
	}
}
