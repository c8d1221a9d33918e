package com.belrevan.framework.io;

/**
 * Base class of the server's generic answers.
 * @see OKResponse
 * @see ErrorResponse
 */
public abstract class Response implements JBaseSerializable {
}
