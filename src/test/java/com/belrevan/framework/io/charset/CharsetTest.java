package com.belrevan.framework.io.charset;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CharsetTest {

	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof Integer) {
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
		assertArrayEquals(record, text.getBytes(jbase));
	}

	@Test
	void privateUseCharsetMapsHighBytes() {
		Charset privateUse = new JbasePrivateUseCharset();
		byte[] record = bytes("caf\u00e9", 0xf8, 0xf9, 0xfa, 0xfb, 0xfc, 0xfd, 0xfe, "\u20ac", 0xff);
		String text = "caf\u00e9\uf8f8\uf8f9\uf8fa\uf8fb\uf8fc\uf8fd\uf8fe\u20ac\uf8ff";
		assertEquals(text, new String(record, privateUse));
		assertArrayEquals(record, text.getBytes(privateUse));

		// a run longer than the encoder's 64-char buffer
		String longText = new String(new char[150]).replace('\0', '\u00e9') + "\uf8fe";
		assertEquals(longText, new String(longText.getBytes(privateUse), privateUse));

		Charset latin = new JbasePrivateUseCharset(StandardCharsets.ISO_8859_1);
		assertEquals("\u00e9\uf8fe", new String(new byte[] { (byte) 0xe9, (byte) 0xfe }, latin));
		assertArrayEquals(new byte[] { (byte) 0xe9, (byte) 0xfe }, "\u00e9\uf8fe".getBytes(latin));
	}

	@Test
	void privateUseCharsetReplacesBadInput() {
		Charset ascii = new JbasePrivateUseCharset(StandardCharsets.US_ASCII);
		assertArrayEquals(bytes("caf?", 0xfd), "caf\u00e9\uf8fd".getBytes(ascii));
		assertEquals("a?\uf8fe", new String(new byte[] { 'a', (byte) 0xc3, (byte) 0xfe }, new JbasePrivateUseCharset()));
	}
}
