package com.belrevan.framework.io.inflow;

/**
 * Thrown by a RequestHandler to end the client's read loop.
 */
public class RequestHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message What went wrong
	 */
	public RequestHandlerException(String message) {
		super(message);
	}

	/**
	 * @param message What went wrong
	 * @param cause The cause
	 */
	public RequestHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
