package com.belrevan.framework.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class JbaseCharsetDecoder extends CharsetDecoder {
	private static final Charset baseCharset = Charset.forName("UTF-8");
	/** Decodes the bytes between the marks. */
	protected final CharsetDecoder baseDecoder;
	private static final int BUFFER_INCREMENT = 64;


	protected JbaseCharsetDecoder(JbaseCharset charset) {
		this(charset, baseCharset.newDecoder());
	}

	/**
	 * @param charset The charset that creates this decoder
	 * @param baseDecoder Decodes the bytes between the marks
	 */
	protected JbaseCharsetDecoder(Charset charset, CharsetDecoder baseDecoder) {
		super(charset, baseDecoder.averageCharsPerByte(), baseDecoder
				.maxCharsPerByte());
		this.baseDecoder = baseDecoder;
	}

	/**
	 * Non-mark bytes are collected and decoded as one UTF-8 run when a mark or the last input byte
	 * is reached. The input position advances over the bytes decoded, so bytes not yet decoded,
	 * such as a sequence cut off at the end of the input, are seen again on the next call.
	 */
	protected CoderResult decodeLoop(ByteBuffer inBytesBuffer,
			CharBuffer outCharBuffer) {

		ByteBuffer tmpByteBuffer = ByteBuffer.allocate(BUFFER_INCREMENT);
		int pos = inBytesBuffer.position();

		while (pos < inBytesBuffer.limit()) {
			if (!outCharBuffer.hasRemaining()) {
				return CoderResult.OVERFLOW;
			}

			byte b = inBytesBuffer.get(pos);

			char replacementCharacter = markChar(b);

			if (replacementCharacter == 0) {
				tmpByteBuffer = checkBuffer(tmpByteBuffer, 1);
				tmpByteBuffer.put(b);
			}

			// Pending bytes are written before the mark char so that the output keeps the
			// input order.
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
	 * @param b A byte of the input
	 * @return The mark char that stands for b, or 0 when b goes through the base decoder
	 */
	protected char markChar(byte b) {
		if (b == JbaseCharset.AM) {
			return JbaseCharset.uAM;
		} else if (b == JbaseCharset.VM) {
			return JbaseCharset.uVM;
		} else if (b == JbaseCharset.SVM) {
			return JbaseCharset.uSVM;
		}
		return 0;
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
	 * Decodes the pending run into the free output space. A mark ends the run, so a sequence cut
	 * off before it is malformed; at the end of the input it stays pending for more bytes.
	 */
	private CoderResult appendBuffer(ByteBuffer buffer, CharBuffer charBuffer, boolean endOfRun) {
		buffer.flip();
		baseDecoder.reset();
		return baseDecoder.decode(buffer, charBuffer, endOfRun);
	}
}
