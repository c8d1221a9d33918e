package com.belrevan.framework.io.inflow;

import java.net.Socket;

/**
 * Handle on one client connection, handed to the RequestHandler with each request.
 */
public class ClientHandle {

	private Socket _socket = null;

	/**
	 * @param s The client's socket
	 */
	public ClientHandle(Socket s) {
		this._socket = s;
	}

	/**
	 * @return The client's socket
	 */
	public Socket getSocket() {
		return this._socket;
	}
}
