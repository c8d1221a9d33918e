/*
 * Network tests against a JbaseServer started once on a free port, on its own thread, and closed
 * after all tests. They send JbaseMsg subclasses through JbaseSocketConnection and expect the same
 * messages back in order. They also check that Msg.construct drops a buffer whose length runs past
 * the message, and round-trip Items through the NIO writer and reader on blocking and non-blocking
 * channels. The last test counts open file descriptors through a Unix-only management bean.
 */
package com.belrevan.framework.io;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.DataInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;

import jbase.JbaseServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against the jBASE server's stand-in in stubs/, which echoes every packet. */
class SocketTest {

	private static JbaseServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new JbaseServer(0);
		new Thread(server).start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** A caller's message: fields 0-14 are magic, function, error and user0-user11. */
	static class Msg extends JbaseMsg {
		/**
		 * Fields in index order; the round trip compares the whole array at once.
		 */
		int[] f = new int[15];
		byte[] buffer;
		byte[] data;

		public int getMagic() { return f[0]; }
		public int getFunction() { return f[1]; }
		public int getError() { return f[2]; }
		public int getUser0() { return f[3]; }
		public int getUser1() { return f[4]; }
		public int getUser2() { return f[5]; }
		public int getUser3() { return f[6]; }
		public int getUser4() { return f[7]; }
		public int getUser5() { return f[8]; }
		public int getUser6() { return f[9]; }
		public int getUser7() { return f[10]; }
		public int getUser8() { return f[11]; }
		public int getUser9() { return f[12]; }
		public int getUser10() { return f[13]; }
		public int getUser11() { return f[14]; }
		public byte[] getBuffer() { return buffer; }
		public byte[] getData() { return data; }
		public void setMagic(int v) { f[0] = v; }
		public void setFunction(int v) { f[1] = v; }
		public void setError(int v) { f[2] = v; }
		public void setUser0(int v) { f[3] = v; }
		public void setUser1(int v) { f[4] = v; }
		public void setUser2(int v) { f[5] = v; }
		public void setUser3(int v) { f[6] = v; }
		public void setUser4(int v) { f[7] = v; }
		public void setUser5(int v) { f[8] = v; }
		public void setUser6(int v) { f[9] = v; }
		public void setUser7(int v) { f[10] = v; }
		public void setUser8(int v) { f[11] = v; }
		public void setUser9(int v) { f[12] = v; }
		public void setUser10(int v) { f[13] = v; }
		public void setUser11(int v) { f[14] = v; }
		public void setBuffer(byte[] b) { buffer = b; }
		public void setData(byte[] d) { data = d; }
	}

	static Msg msg(byte[] buffer, byte[] data) {
		Msg m = new Msg();
		for (int i = 0; i < m.f.length; i++) {
			// Index 2 is the error field and is kept 0. The others get 1000 plus their index, so
			// magic is 1000 and user11 is 1014.
			m.f[i] = i == 2 ? 0 : 1000 + i;
		}
		m.buffer = buffer;
		m.data = data;
		m.setDataLength(data == null ? 0 : data.length);
		return m;
	}

	@Test
	void sendsAndReadsJbaseMessages() throws Exception {
		JbaseSocketConnection connection = new JbaseSocketConnection("localhost", server.getPort());
		Msg sent = msg("header buffer".getBytes("UTF-8"), "the data".getBytes("UTF-8"));
		// Both messages are written before either is read, so the reads also check that the two
		// come back in order and apart, with null buffer and data still null.
		connection.write(sent);
		connection.write(msg(null, null));

		Msg received = new Msg();
		connection.read(received);
		assertArrayEquals(sent.f, received.f);
		assertArrayEquals(sent.buffer, received.buffer);
		assertArrayEquals(sent.data, received.data);
		assertEquals(8, received.getDataLength());

		received = new Msg();
		connection.read(received);
		assertArrayEquals(msg(null, null).f, received.f);
		assertNull(received.buffer);
		assertNull(received.data);
		connection.close();
	}

	@Test
	void ignoresABufferLongerThanTheMessage() {
		byte[] message = msg("abc".getBytes(), null).toBytes();
		message[63] = 4; // buffer length 4, with 3 bytes left
		Msg m = new Msg();
		// construct must still read the header fields and leave the buffer null rather than read
		// past the end.
		m.construct(message);
		assertEquals(1000, m.getMagic());
		assertNull(m.getBuffer());
	}

	@Test
	void writesAndReadsObjectsOverNio() throws Exception {
		SocketChannel channel = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort()));
		JBaseObjectWriter writer = new NIOJBaseObjectWriter(channel);
		// Both frames are written on a blocking channel before any read; closing the reader also
		// closes the channel.
		writer.writeRootObject(ObjectStreamTest.item(300));
		writer.writeRootObject(ObjectStreamTest.item(3));

		JBaseObjectReader reader = new NIOJBaseObjectReader(new Item.Factory(), channel);
		assertEquals(ObjectStreamTest.item(300), reader.readRootObject());
		assertEquals(ObjectStreamTest.item(3), reader.readRootObject());
		reader.close();
	}

	/** The NIO reader and writer wait on a selector when the channel has no data or no room. */
	@Test
	void waitsOverNioWithoutLeakingSelectors() throws Exception {
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// Descriptor count before the first channel; the check at the end allows a small margin
		// for the connections themselves.
		long open = os.getOpenFileDescriptorCount();
		SocketChannel channel = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort()));
		// Non-blocking, so each readRootObject finds no data until the helper thread writes 20 ms
		// later, and it has to wait.
		channel.configureBlocking(false);
		JBaseObjectWriter writer = new NIOJBaseObjectWriter(channel);
		JBaseObjectReader reader = new NIOJBaseObjectReader(new Item.Factory(), channel);
		for (int i = 0; i < 20; i++) {
			Thread later = new Thread(() -> {
				try {
					Thread.sleep(20);
					writer.writeRootObject(ObjectStreamTest.item(3));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			later.start();
			assertEquals(ObjectStreamTest.item(3), reader.readRootObject());
			// Joined before the next round, so only one write is ever pending.
			later.join();
		}
		reader.close();

		// a peer with a small buffer that takes each frame 20 ms late
		try (ServerSocket peer = new ServerSocket()) {
			// Set before bind so that the accepted socket gets the small receive buffer.
			peer.setReceiveBufferSize(8192);
			peer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			channel = SocketChannel.open(peer.getLocalSocketAddress());
			channel.configureBlocking(false);
			// With both buffers at 8192 bytes, a frame holding a 100000-byte item cannot be
			// written at once, so the writer must wait for room.
			channel.socket().setSendBufferSize(8192);
			DataInputStream in = new DataInputStream(peer.accept().getInputStream());
			Thread slow = new Thread(() -> {
				try {
					for (int i = 0; i < 10; i++) {
						Thread.sleep(20);
						// readInt takes each frame's four-byte length and readFully drains that
						// many body bytes, one frame per round to match the ten writes.
						in.readFully(new byte[in.readInt()]);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			slow.start();
			JBaseObjectWriter slowWriter = new NIOJBaseObjectWriter(channel);
			for (int i = 0; i < 10; i++) {
				slowWriter.writeRootObject(ObjectStreamTest.item(100000));
			}
			slow.join();
			channel.close();
			in.close();
		}
		// Had every wait kept a descriptor, the 20 read waits alone would pass this bound.
		assertTrue(os.getOpenFileDescriptorCount() < open + 10);
	}
}
