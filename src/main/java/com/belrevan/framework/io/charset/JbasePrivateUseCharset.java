/*
 * Defines the JBASE_PRIVATE_USE charset, a variant of the JBASE mapping that uses a base charset
 * chosen by the caller or defaulting to UTF-8. Its decoder maps each byte from 0xf8 upward to the
 * private-use char 0xf800 plus that byte and passes the other bytes through the base charset. Both
 * newDecoder and newEncoder return coders whose malformed and unmappable input is replaced with
 * "?".
 */
package com.belrevan.framework.io.charset;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JbasePrivateUseCharset extends Charset {

	private static final Logger logger = 
		Logger.getLogger(JbasePrivateUseCharset.class.getName());

	protected static final char uAM = 0xf8fe;
	protected static final char uVM = 0xf8fd;
	protected static final char uSVM = 0xf8fc;

	private Charset _baseCharset = null;

	protected static final byte AM = (byte) 0xfe;
	protected static final byte VM = (byte) 0xfd;
	protected static final byte SVM = (byte) 0xfc;

	protected static final String DEFAULT_REPLACEMENT_STRING = "?";

	protected static final byte[] DEFAULT_REPLACEMENT_BYTES = { 'a' };

	public JbasePrivateUseCharset() {
		super("JBASE_PRIVATE_USE", new String[] { "JBASE_PRIVATE_USE" });

		_baseCharset = Charset.forName("UTF-8");
	}

	/**
	 * The given charset supplies the base coders for the bytes and chars between marks.
	 */
	public JbasePrivateUseCharset(Charset baseCharset) {
		super("JBASE_PRIVATE_USE", new String[] { "JBASE_PRIVATE_USE" });

		_baseCharset = baseCharset;
	}

	public boolean contains(Charset chars) {
		return false;
	}

	public CharsetDecoder newDecoder() {
		CharsetDecoder decoder = new JbasePrivateUseCharsetDecoder(this,
				_baseCharset.newDecoder());

		decoder.onMalformedInput(CodingErrorAction.REPLACE);
		decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// The decoder forwards this replacement and the two actions above to its base decoder.
		decoder.replaceWith(DEFAULT_REPLACEMENT_STRING);

		return decoder;

	}

	public CharsetEncoder newEncoder() {
		CharsetEncoder encoder = new JbasePrivateUseCharsetEncoder(this,
				_baseCharset.newEncoder());

		try {
			encoder.onMalformedInput(CodingErrorAction.REPLACE);
			encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			// If the ISO-8859-1 lookup fails, the error is only logged and the encoder is still
			// returned with the actions set before the failure.
			encoder.replaceWith(DEFAULT_REPLACEMENT_STRING.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException uee) {
			logger.log(Level.SEVERE, "Unable to initialise default encoder");
		}
		return encoder;
	}

}
