/*
 * Tests the request listener service end to end over real loopback sockets. Each test starts a
 * service on a port found free just before, and a client writes serialized Items to it. The
 * Handler decodes each request and replies, or throws, after which the client sees the stream end.
 * Closing happens on service threads, so connection counts are polled through await. The last test
 * also drives one listener thread directly and checks that releasing the service stops it and
 * refuses new connections.
 */
package com.belrevan.framework.io.inflow;

import static org.junit.jupiter.api.Assertions.*;

import com.belrevan.framework.io.IOJBaseObjectReader;
import com.belrevan.framework.io.IOJBaseObjectWriter;
import com.belrevan.framework.io.Item;
import com.belrevan.framework.io.JBaseObjectReader;
import com.belrevan.framework.io.JBaseObjectWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RequestListenerTest {

	/** Answers each Item with one holding "re: " and its name; an Item named "fail" fails. */
	static class Handler implements RequestHandler {
		/**
		 * Set by handleClose and read by the test thread, so volatile makes the write visible
		 * across threads.
		 */
		volatile ClientHandle closed;

		public byte[] handleRequest(ClientHandle client, byte[] request) throws RequestHandlerException {
			try {
				Item item = (Item) new IOJBaseObjectReader(new Item.Factory(), request).readRootObject();
				if (item.getName().equals("fail")) {
					throw new RequestHandlerException("failed on request");
				}
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				new IOJBaseObjectWriter(reply).writeRootObject(new Item("re: " + item.getName()));
				return reply.toByteArray();
			} catch (RequestHandlerException e) {
				// Rethrown as is so the deliberate failure is not rewrapped as "unreadable
				// request" by the catch below.
				throw e;
			} catch (Exception e) {
				throw new RequestHandlerException("unreadable request", e);
			}
		}

		public void handleClose(ClientHandle client) {
			closed = client;
		}
	}

	private final Handler handler = new Handler();
	private RequestListenerService service;
	private int port;

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, then asserts once more so a
		// timeout fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed before the service is
		// started so the service can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		service = new RequestListenerService(port, handler, 5000);
		service.start();
	}

	@AfterEach
	void stop() {
		service.release();
	}

	@Test
	void servesRequests() throws Exception {
		Socket client = new Socket("localhost", port);
		JBaseObjectWriter writer = new IOJBaseObjectWriter(client.getOutputStream());
		JBaseObjectReader reader = new IOJBaseObjectReader(new Item.Factory(), client.getInputStream());
		writer.writeRootObject(new Item("one"));
		writer.writeRootObject(new Item("two"));
		assertEquals(new Item("re: one"), reader.readRootObject());
		assertEquals(new Item("re: two"), reader.readRootObject());
		// Checked only after both replies have arrived, so the connection is surely counted by
		// then.
		assertEquals(1, service.getActiveConnections());
		client.close();
		await(() -> service.getActiveConnections() == 0);
	}

	@Test
	void endsClientsOnErrorsAndRelease() throws Exception {
		Socket client = new Socket("localhost", port);
		new IOJBaseObjectWriter(client.getOutputStream()).writeRootObject(new Item("fail"));
		// A read of -1 means the service closed the stream without sending any reply.
		assertEquals(-1, client.getInputStream().read());
		await(() -> service.getActiveConnections() == 0);

		client = new Socket("localhost", port);
		// Sends only the int -5 instead of a whole object, which must also end the connection.
		new DataOutputStream(client.getOutputStream()).writeInt(-5);
		assertEquals(-1, client.getInputStream().read());
		await(() -> service.getActiveConnections() == 0);

		// A separate server socket lets one listener thread be tested on its own, outside the
		// service's accept loop.
		try (ServerSocket server = new ServerSocket(0)) {
			client = new Socket("localhost", server.getLocalPort());
			Socket accepted = server.accept();
			RequestListenerThread thread = new RequestListenerThread(service, handler, accepted);
			thread.start();
			thread.release();
			// Checked without waiting, so release must already have called handleClose when it
			// returns.
			assertSame(accepted, handler.closed.getSocket());
			assertEquals(-1, client.getInputStream().read());
			thread.join(5000);
			assertFalse(thread.isAlive());
		}

		service.release();
		service.join(5000);
		assertFalse(service.isAlive());
		// Once the service is released, nothing listens on the port any more, so connecting fails.
		assertThrows(ConnectException.class, () -> new Socket("localhost", port));
	}
}
