/*
 * Defines the JBASE charset, whose encoder and decoder treat the bytes 0xfe, 0xfd and 0xfc as
 * marks mapped to the chars with the same numeric values and pass every other byte or char through
 * UTF-8.
 */
package com.belrevan.framework.io.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class JbaseCharset extends Charset {

	protected static final char uAM = '\u00fe';
	protected static final char uVM = '\u00fd';
	protected static final char uSVM = '\u00fc';

	protected static final byte AM = (byte) 0xfe;
	protected static final byte VM = (byte) 0xfd;
	protected static final byte SVM = (byte) 0xfc;

	public JbaseCharset() {
		super("JBASE", new String[] { "JBASE" });
	}

	/**
	 * Returns false for every charset, including this one.
	 */
	public boolean contains(Charset chars) {
		return false;
	}

	public CharsetDecoder newDecoder() {
		return new JbaseCharsetDecoder(this);
	}

	public CharsetEncoder newEncoder() {
		return new JbaseCharsetEncoder(this);
	}

}
