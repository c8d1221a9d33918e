package com.belrevan.framework.io.exception;

import java.io.IOException;

/**
 * Thrown when the stream holds another character than the wire format expects.
 */
public class UnexpectedCharacterException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param c The unexpected character
	 */
	public UnexpectedCharacterException(char c) {
		super("Unexpected character: '" + c + "'");
	}
}
