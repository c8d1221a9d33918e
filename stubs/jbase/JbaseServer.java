/*
 * Stand-in for the jBASE server, which cannot be had here. It is not the real server: it listens
 * on 127.0.0.1 and, for each client until it closes, sends every 4-byte-length-prefixed packet it
 * receives straight back with the same prefix.
 *
 * Start by hand: java stubs/jbase/JbaseServer.java [port]   (0 or none: any free port; it prints
 * the port). The tests start it in-process.
 */
package jbase;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class JbaseServer implements Runnable {

	private final ServerSocket _serverSocket;

	/**
	 * @param port Port to listen on, 0 for any free port
	 * @throws IOException If the port cannot be opened
	 */
	public JbaseServer(int port) throws IOException {
		_serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/**
	 * @return The port listened on
	 */
	public int getPort() {
		return _serverSocket.getLocalPort();
	}

	/**
	 * Accepts clients until close is called, echoing each on its own thread.
	 */
	public void run() {
		try {
			while (true) {
				final Socket s = _serverSocket.accept();
				new Thread(() -> echo(s)).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private static void echo(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				int length = in.readInt();
				byte[] packet = new byte[length];
				in.readFully(packet);
				out.writeInt(length);
				out.write(packet);
				out.flush();
			}
		} catch (IOException e) {
			// client closed
		}
	}

	/**
	 * Stops accepting clients.
	 * @throws IOException
	 */
	public void close() throws IOException {
		_serverSocket.close();
	}

	public static void main(String[] args) throws IOException {
		JbaseServer server = new JbaseServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("jBASE stand-in listening on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
