/*
 * Tests for JbaseCharset and JbasePrivateUseCharset. With the default base the text is UTF-8,
 * while stray mark bytes map to single chars: 0xfc to 0xfe become U+00FC to U+00FE in
 * JbaseCharset, and 0xf8 to 0xff become U+F8F8 to U+F8FF in JbasePrivateUseCharset. The tests
 * check round trips, other base charsets, bad input, small stream reads, encoding across calls and
 * buffer edges, and one Charset shared by threads.
 */
package com.belrevan.framework.io.charset;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class CharsetTest {

	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof Integer) {
				// ByteArrayOutputStream.write keeps the low eight bits, so 0xfe is one byte, while
				// strings go in as UTF-8.
				out.write((Integer) p);
			} else {
				byte[] b = ((String) p).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return out.toByteArray();
	}

	@Test
	void jbaseCharsetMapsMarks() {
		Charset jbase = new JbaseCharset();
		byte[] record = bytes("Gr\u00e4\u00dfe", 0xfe, "caf\u00e9", 0xfd, "\u20ac", 0xfc, "x");
		String text = "Gr\u00e4\u00dfe\u00fecaf\u00e9\u00fd\u20ac\u00fcx";
		assertEquals(text, new String(record, jbase));
		// Encoding must give the lone byte 0xfe for U+00FE, not the two bytes plain UTF-8 would
		// write.
		assertArrayEquals(record, text.getBytes(jbase));
	}

	@Test
	void privateUseCharsetMapsHighBytes() {
		Charset privateUse = new JbasePrivateUseCharset();
		// Here 0xfc maps into the private-use range, not to U+00FC as in JbaseCharset.
		byte[] record = bytes("caf\u00e9", 0xf8, 0xf9, 0xfa, 0xfb, 0xfc, 0xfd, 0xfe, "\u20ac", 0xff);
		String text = "caf\u00e9\uf8f8\uf8f9\uf8fa\uf8fb\uf8fc\uf8fd\uf8fe\u20ac\uf8ff";
		assertEquals(text, new String(record, privateUse));
		assertArrayEquals(record, text.getBytes(privateUse));

		// a run longer than the encoder's 64-char buffer
		String longText = new String(new char[150]).replace('\0', '\u00e9') + "\uf8fe";
		assertEquals(longText, new String(longText.getBytes(privateUse), privateUse));

		Charset latin = new JbasePrivateUseCharset(StandardCharsets.ISO_8859_1);
		// With a Latin-1 base 0xe9 decodes as é, yet 0xfe still becomes U+F8FE rather than
		// Latin-1's þ.
		assertEquals("\u00e9\uf8fe", new String(new byte[] { (byte) 0xe9, (byte) 0xfe }, latin));
		assertArrayEquals(new byte[] { (byte) 0xe9, (byte) 0xfe }, "\u00e9\uf8fe".getBytes(latin));
	}

	@Test
	void privateUseCharsetReplacesBadInput() {
		Charset ascii = new JbasePrivateUseCharset(StandardCharsets.US_ASCII);
		// ASCII cannot hold é, so it is replaced by '?', while U+F8FD still encodes to 0xfd.
		assertArrayEquals(bytes("caf?", 0xfd), "caf\u00e9\uf8fd".getBytes(ascii));
		// The 0xc3 lead byte has no continuation because 0xfe follows it; it is expected as '?',
		// with the mark still decoded.
		assertEquals("a?\uf8fe", new String(new byte[] { 'a', (byte) 0xc3, (byte) 0xfe }, new JbasePrivateUseCharset()));
	}

	/** Reads char by char through a Reader whose stream hands out at most 3 bytes a read. */
	private static String readInPieces(byte[] record, Charset charset) throws Exception {
		InputStream in = new ByteArrayInputStream(record) {
			public synchronized int read(byte[] b, int off, int len) {
				// Capping each read at 3 bytes can split é and € across reads, so the decoder must
				// carry partial sequences over.
				return super.read(b, off, Math.min(len, 3));
			}
		};
		Reader reader = new InputStreamReader(in, charset);
		StringBuilder text = new StringBuilder();
		for (int c; (c = reader.read()) != -1;) {
			text.append((char) c);
		}
		return text.toString();
	}

	@Test
	void decodesStreamsInPieces() throws Exception {
		assertEquals("Gr\u00e4\u00dfe\u00fecaf\u00e9\u00fd\u20ac",
			readInPieces(bytes("Gr\u00e4\u00dfe", 0xfe, "caf\u00e9", 0xfd, "\u20ac"), new JbaseCharset()));
		assertEquals("Gr\u00e4\u00dfe\uf8fecaf\u00e9\uf8f8\u20ac",
			readInPieces(bytes("Gr\u00e4\u00dfe", 0xfe, "caf\u00e9", 0xf8, "\u20ac"), new JbasePrivateUseCharset()));
	}

	@Test
	void encodesInSeveralCallsAndAcrossTheBuffer() throws Exception {
		for (Charset charset : new Charset[] { new JbaseCharset(), new JbasePrivateUseCharset() }) {
			CharsetEncoder encoder = charset.newEncoder();
			ByteBuffer out = ByteBuffer.allocate(20);
			// With endOfInput false the encoder keeps its state for the next call; underflow means
			// all input was taken.
			assertTrue(encoder.encode(CharBuffer.wrap("caf\u00e9"), out, false).isUnderflow());
			assertTrue(encoder.encode(CharBuffer.wrap("\u20ac"), out, true).isUnderflow());
			assertEquals("caf\u00e9\u20ac", new String(out.array(), 0, out.position(), StandardCharsets.UTF_8));

			// the 64th char is the first half of a surrogate pair
			String text = new String(new char[63]).replace('\0', 'a') + "\ud83d\ude00b";
			// The pair must come out as its four UTF-8 bytes, not as replacements.
			assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), text.getBytes(charset));
		}
	}

	@Test
	void handlesBadInputWhereItStands() throws Exception {
		Charset jbase = new JbaseCharset();
		// The bad byte becomes U+FFFD in place, and the bytes after it decode as usual.
		assertEquals("a\ufffdx\u00feok", new String(bytes("a", 0xc3, "x", 0xfe, "ok"), jbase));
		assertArrayEquals(bytes("a?x", 0xfe, "ok"), "a\ud800x\u00feok".getBytes(jbase));

		for (Charset charset : new Charset[] { jbase, new JbasePrivateUseCharset() }) {
			CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT);
			CharBuffer out = CharBuffer.allocate(10);
			CoderResult result = decoder.decode(ByteBuffer.wrap(bytes("a", 0xc3, "x", 0xfe, "ok")), out, false);
			assertTrue(result.isMalformed());
			// With REPORT, decoding stops at the bad byte after writing "a", and the result covers
			// that one byte.
			assertEquals(1, result.length());
			assertEquals("a", out.flip().toString());
		}
	}

	@Test
	void codesOnSeveralThreadsAtOnce() throws Exception {
		Charset jbase = new JbaseCharset();
		String text = new String(new char[300]).replace('\0', '\u00e9') + "\u00fe\u20ac";
		byte[] record = text.getBytes(jbase);
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			results.add(threads.submit(() -> {
				for (int n = 0; n < 2000; n++) {
					// One Charset instance is shared by all tasks, so any state it kept between
					// calls would show as a mismatch.
					if (!text.equals(new String(record, jbase)) || !text.equals(new String(text.getBytes(jbase), jbase))) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> result : results) {
			// get also rethrows any exception a task threw.
			assertTrue(result.get());
		}
		threads.shutdown();
	}
}
