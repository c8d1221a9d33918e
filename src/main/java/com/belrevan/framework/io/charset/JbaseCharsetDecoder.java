package com.belrevan.framework.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JbaseCharsetDecoder extends CharsetDecoder {
	private static final Logger logger = 
		Logger.getLogger(JbaseCharsetDecoder.class.getName());

	private static final Charset baseCharset = Charset.forName("UTF-8");
	private static final CharsetDecoder baseDecoder = baseCharset.newDecoder();
	private static final int BUFFER_INCREMENT = 64;


	protected JbaseCharsetDecoder(JbaseCharset charset) {
		super(charset, baseDecoder.averageCharsPerByte(), baseDecoder
				.maxCharsPerByte());
	}

	/**
	 * Non-mark bytes are collected and decoded as one UTF-8 run when a mark or the last input byte
	 * is reached. The input position only advances after a flush, so bytes not yet flushed are
	 * seen again on the next call.
	 */
	protected CoderResult decodeLoop(ByteBuffer inBytesBuffer,
			CharBuffer outCharBuffer) {

		// baseDecoder is static and shared by every instance, so it is reset before each use.
		baseDecoder.reset(); // Reset base decoder for the first use.

		ByteBuffer tmpByteBuffer = ByteBuffer.allocate(BUFFER_INCREMENT);
		try {
			int pos = inBytesBuffer.position();

			while (pos < inBytesBuffer.limit()) {
				if (!outCharBuffer.hasRemaining()) {
					return CoderResult.OVERFLOW;
				}

				byte b = inBytesBuffer.get(pos);

				char replacementCharacter = 0;

				if (b == JbaseCharset.AM) {
					replacementCharacter = JbaseCharset.uAM;
				} else if (b == JbaseCharset.VM) {
					replacementCharacter = JbaseCharset.uVM;
				} else if (b == JbaseCharset.SVM) {
					replacementCharacter = JbaseCharset.uSVM;
				} else {
					tmpByteBuffer = checkBuffer(tmpByteBuffer, 1);
					tmpByteBuffer.put(b);
				}

				// Pending bytes are written before the mark char so that the output keeps the
				// input order.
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

	private boolean appendBuffer(ByteBuffer buffer, CharBuffer charBuffer)
			throws CharacterCodingException {
		buffer.flip();
		CharBuffer toWrite = baseDecoder.decode(buffer);

		// Nothing is written unless the whole decoded run fits, and the caller then returns
		// OVERFLOW.
		if (toWrite.limit() > charBuffer.remaining()) {
			return false;
		}
		charBuffer.put(toWrite);
		buffer.clear();
		return true;
	}
}
