package com.belrevan.framework.io.charset;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/*
 * Private use area bytes are transformed to unicode characters in the private
 * area 
 */

public class JbasePrivateUseCharsetDecoder extends JbaseCharsetDecoder {

	protected JbasePrivateUseCharsetDecoder(JbasePrivateUseCharset charset,
			CharsetDecoder baseDecoder) {
		super(charset, baseDecoder);
	}

	/**
	 * Forwarded so that the base decoder, which does the actual UTF-8 work, uses the same error
	 * actions as this decoder.
	 */
	protected void implOnMalformedInput(CodingErrorAction newAction) {
		baseDecoder.onMalformedInput(newAction);
	}

	protected void implOnUnmappableCharacter(CodingErrorAction newAction) {
		baseDecoder.onUnmappableCharacter(newAction);
	}

	/**
	 * The CharsetDecoder constructor calls implReplaceWith before baseDecoder is assigned, so the
	 * field can still be null here.
	 */
	protected void implReplaceWith(String s) {
		if (baseDecoder != null) {
			baseDecoder.replaceWith(s);
		}
	}

	protected char markChar(byte b) {
		// The byte is taken as unsigned so that 0xF8 to 0xFF compare as large values.
		// Or-ing with 0xF800 maps them, for example turning 0xFD into U+F8FD.
		short unsignedByte = (short) (0xff & b);
		if (unsignedByte >= 0xf8)
			return (char) (0xf800 | unsignedByte);
		return 0;
	}
}
