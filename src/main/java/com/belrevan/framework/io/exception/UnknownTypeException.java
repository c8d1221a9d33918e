package com.belrevan.framework.io.exception;

/**
 * Thrown by an ObjectFactory for a type id it does not know.
 */
public class UnknownTypeException extends ClassNotFoundException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Names the unknown type
	 */
	public UnknownTypeException(String message) {
		super(message);
	}
}
