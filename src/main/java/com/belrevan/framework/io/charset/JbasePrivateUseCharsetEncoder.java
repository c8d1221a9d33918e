package com.belrevan.framework.io.charset;

import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/*
 * Unicode characters in the private area U+F8F8 to U+F8FF are transformed
 * back to the bytes 0xF8 to 0xFF
 */

public class JbasePrivateUseCharsetEncoder extends JbaseCharsetEncoder {

	protected JbasePrivateUseCharsetEncoder(JbasePrivateUseCharset charset,
			CharsetEncoder baseEncoder) {
		super(charset, baseEncoder);
	}

	/**
	 * Forwarded so that the base encoder, which does the actual work, uses the same error
	 * actions as this encoder.
	 */
	protected void implOnMalformedInput(CodingErrorAction newAction) {
		baseEncoder.onMalformedInput(newAction);
	}

	protected void implOnUnmappableCharacter(CodingErrorAction newAction) {
		baseEncoder.onUnmappableCharacter(newAction);
	}

	/**
	 * The CharsetEncoder constructor calls implReplaceWith before baseEncoder is assigned, so the
	 * field can still be null here.
	 */
	protected void implReplaceWith(byte[] newReplacement) {
		if (baseEncoder != null) {
			baseEncoder.replaceWith(newReplacement);
		}
	}

	/**
	 * The private-use chars stand for the bytes 0xF8 to 0xFF, which are all negative, so never 0.
	 * Other chars go through the base encoder.
	 */
	protected byte markByte(char c) {
		if (c >= 0xf8f8 && c <= 0xf8ff) {
			return (byte) (c & 0xff);
		}
		return 0;
	}
}
