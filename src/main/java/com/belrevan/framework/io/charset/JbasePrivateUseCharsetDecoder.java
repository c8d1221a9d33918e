package com.belrevan.framework.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Private use area bytes are transformed to unicode characters in the private
 * area 
 */

public class JbasePrivateUseCharsetDecoder extends CharsetDecoder {
	private static final Logger logger = 
		Logger.getLogger(JbasePrivateUseCharsetDecoder.class.getName());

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

		// Reset on every call so that state left by an earlier decode or error cannot carry over.
		_baseDecoder.reset();
		ByteBuffer tmpByteBuffer = ByteBuffer.allocate(BUFFER_INCREMENT);
		try {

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
				// the output in input order. The input position moves only after that flush.
				if (replacementCharacter > 0
						|| pos + 1 == inBytesBuffer.limit()) {
					if (!appendBuffer(tmpByteBuffer, outCharBuffer)) {
						return CoderResult.OVERFLOW;
					}

					if (replacementCharacter > 0) {
						outCharBuffer.put(replacementCharacter);
					}
					inBytesBuffer.position(pos + 1);
				}

				pos++;
			}
		} catch (CharacterCodingException cce) {
			logger.log(Level.SEVERE, "Unable to decode", cce);
		}
		outCharBuffer.limit(outCharBuffer.position());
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
	 * Returns false without writing anything if the decoded run does not fit the remaining output
	 * space.
	 */
	private boolean appendBuffer(ByteBuffer buffer, CharBuffer charBuffer)
			throws CharacterCodingException {
		buffer.flip();
		CharBuffer toWrite = _baseDecoder.decode(buffer);

		if (toWrite.limit() > charBuffer.remaining()) {
			return false;
		}
		charBuffer.put(toWrite);
		buffer.clear();
		return true;
	}
}
