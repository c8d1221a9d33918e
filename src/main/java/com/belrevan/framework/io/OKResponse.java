package com.belrevan.framework.io;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * <code>OKResponse</code> is used to send an OK result back. It has absolutely no content!
 * <p>Used with Transaction 503.</p>
 * @see Response
 */
public class OKResponse extends Response {

	/**
	 * Field log
	 */
	private static final Logger log = Logger.getLogger(OKResponse.class.getName());

	/**
	 * Field CN
	 */
	private static String CN = OKResponse.class.getName();

	/**
	 * Does nothing.
	 *
	 * @param out JBaseObjectWriter
	 * @throws IOException
	 */
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
	}

	/**
	 * Read the response from <code>jread</code>
	 *
	 * @param jread JBaseObjectReader
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readObject(JBaseObjectReader jread, int version) throws IOException, ClassNotFoundException {
		log.entering(CN, "readObject");

		log.fine("Reading OK response");

		String s = jread.readString();
		if (!s.equals("OK")) {
			log.fine("Read wrong message " + s);
		}
		log.exiting(CN, "readObject");
	}

	/**
	 * @see com.belrevan.framework.io.Response#getType()
	 */
	public int getType() {
		return 503;
	}

	public int getVersion() {
		return 0;
	}

}
