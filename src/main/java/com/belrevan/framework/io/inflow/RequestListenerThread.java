/*
 * Serves one client socket on its own thread. run reads length-prefixed requests in a loop, passes
 * each to the RequestHandler, and writes the response bytes back. It keeps going until the stream
 * ends, the socket fails, or release sets the closed flag. release is meant to be called from
 * another thread and closes the socket under a blocked read to end the loop.
 */
package com.belrevan.framework.io.inflow;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.work.Work;

import com.belrevan.framework.io.ByteTools;

public class RequestListenerThread extends Thread implements Work {

	private static final Logger logger = Logger.getLogger(RequestListenerThread.class.getName());

	private ClientHandle _clientHandle = null;
	private int _socketTimeout = 0;
	private RequestHandler _requestHandler = null;
	private RequestListenerService _requestListenerService = null;
	private boolean _closed = false;

	public RequestListenerThread(RequestListenerService rls, RequestHandler h, Socket s) {
		this(rls, h, s, 0);
	}

	public RequestListenerThread(RequestListenerService rls, RequestHandler h, Socket s, int socketTimeout) {
		this._requestListenerService = rls;
		this._requestHandler = h;
		this._clientHandle = new ClientHandle(s);
		this._socketTimeout = socketTimeout;
	}

	public void run() {

		// Client connection handle
		Socket socketHandle = _clientHandle.getSocket();
		try {

			// hooking up streams
			socketHandle.setSoTimeout(_socketTimeout);
			DataInputStream rdis = new DataInputStream(new BufferedInputStream(socketHandle.getInputStream()));
			DataOutputStream rdos = new DataOutputStream(new BufferedOutputStream(socketHandle.getOutputStream()));

			// reading requests and sending replies in the same loop
			while (!_closed) {

				// data length
				byte[] lengthBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
				rdis.readFully(lengthBuf);
				// ByteBuffer reads the four-byte prefix big-endian by default, so bytes 00 00 01
				// 00 give a length of 256.
				int serializedDataLen = ByteBuffer.wrap(lengthBuf).getInt();

				// serialized data
				byte[] request = readRequest(rdis, serializedDataLen);

				// handling request
				byte[] response = _requestHandler.handleRequest(_clientHandle, request);

				// sending response as is, without a length prefix
				rdos.write(response);
				rdos.flush();

			}
		} catch (EOFException e) {
			logger.log(Level.FINEST, "Connection closed or timeout, client read loop stopped", e);
		} catch (SocketException e) {
			logger.log(Level.FINEST, "Connection reset, client read loop stopped", e);
		} catch (RequestHandlerException rhe) {
			logger.log(Level.SEVERE, "Fatal error occurred, client read loop stopped", rhe);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Fatal error occurred, client read loop stopped", e);
		} finally {
			try {
				// Runs on every exit from the loop, including exceptions, so the socket is closed
				// even if release was never called.
				socketHandle.close();
			} catch (IOException e) {
				/* nothing special to log here */
			}
			// Runs after normal and exceptional exits alike, so each started connection is counted
			// down once here.
			_requestListenerService.decrementActiveConnections();
		}

	}

	private static byte[] readRequest(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid request length: " + length);
		}
		// The buffer starts at no more than 8192 bytes and grows only as data actually arrives. A
		// declared length of 20000 grows 8192, then 16384, then 20000.
		byte[] buf = new byte[Math.min(length, 8192)];
		int read = 0;
		while (read < length) {
			if (read == buf.length) {
				// The long cast keeps the doubling from overflowing int before it is capped at
				// length.
				buf = Arrays.copyOf(buf, (int) Math.min(length, (long) buf.length * 2));
			}
			int n = in.read(buf, read, buf.length - read);
			if (n < 0) {
				throw new EOFException();
			}
			read += n;
		}
		return buf;
	}

	public void release() {
		logger.fine("release called");
		try {
			// The flag is set before the socket is closed. The loop then exits, or the blocked
			// read throws SocketException and run ends through its finally block.
			_closed = true;
			_requestHandler.handleClose(_clientHandle);
			_clientHandle.getSocket().close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "An error occurred during release", e);
		}
	}

	/**
	 * Indicates if the connection has been closed (i.e. if release has been called).
	 * 
	 * @return True if release has been called.
	 */
	public boolean isClosed() {
		return this._closed;
	}

}
