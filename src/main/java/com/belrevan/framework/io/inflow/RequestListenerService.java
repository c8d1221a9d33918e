package com.belrevan.framework.io.inflow;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.work.Work;

/**
 * Accepts clients on a port and starts a RequestListenerThread for each, until release is called.
 */
public class RequestListenerService extends Thread implements Work {

	private static final Logger log = Logger.getLogger(RequestListenerService.class.getName());

	private ServerSocket _serverSocket = null;
	private RequestHandler _requestHandler = null;
	private int _socketTimeout = 0;
	private final AtomicInteger _activeConnections = new AtomicInteger();
	private volatile boolean _closed = false;

	/**
	 * Opens the server socket.
	 * 
	 * @param port Port to listen on
	 * @param handler Handler serving every client's requests
	 * @param socketTimeout Read timeout of each client socket in milliseconds, 0 for none
	 * @throws IOException If the port cannot be opened
	 */
	public RequestListenerService(int port, RequestHandler handler, int socketTimeout) throws IOException {
		this._serverSocket = new ServerSocket(port);
		this._requestHandler = handler;
		this._socketTimeout = socketTimeout;
	}

	/**
	 * Accepts clients until release is called.
	 */
	public void run() {
		try {
			while (!_closed) {
				Socket socket = _serverSocket.accept();
				_activeConnections.incrementAndGet();
				new RequestListenerThread(this, _requestHandler, socket, _socketTimeout).start();
			}
		} catch (IOException e) {
			if (!_closed) {
				log.log(Level.SEVERE, "Fatal error occurred, listener stopped", e);
			}
		}
	}

	/**
	 * Called by each RequestListenerThread as it ends.
	 */
	public void decrementActiveConnections() {
		_activeConnections.decrementAndGet();
	}

	/**
	 * @return The number of clients being served
	 */
	public int getActiveConnections() {
		return _activeConnections.get();
	}

	/**
	 * Closes the server socket, so that run ends.
	 */
	public void release() {
		log.fine("release called");
		_closed = true;
		try {
			_serverSocket.close();
		} catch (IOException e) {
			log.log(Level.WARNING, "An error occurred during release", e);
		}
	}
}
