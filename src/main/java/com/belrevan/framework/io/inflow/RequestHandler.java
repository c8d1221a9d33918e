package com.belrevan.framework.io.inflow;

/**
 * Serves the requests that a RequestListenerThread reads from a client.
 */
public interface RequestHandler {

	/**
	 * Handle one request.
	 * 
	 * @param client The client that sent the request
	 * @param request The request body, read after its 4-byte length prefix
	 * @return The reply, written back to the client as it is, so it carries its own framing
	 * @throws RequestHandlerException To end this client's read loop
	 */
	byte[] handleRequest(ClientHandle client, byte[] request) throws RequestHandlerException;

	/**
	 * Called when the client's connection is released.
	 * 
	 * @param client The client being released
	 */
	void handleClose(ClientHandle client);
}
