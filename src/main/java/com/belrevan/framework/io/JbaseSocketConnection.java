package com.belrevan.framework.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * General purpose connection to a JBase server
 * 
 */
public class JbaseSocketConnection {
	private static Logger logger = Logger
			.getLogger(JbaseSocketConnection.class.getName());

	/**
	 * The socket to the server.
	 */
	private Socket _s = null;

	/**
	 * Buffered output stream for writing out messages
	 */
	private BufferedOutputStream _bo;

	/**
	 * Buffered input stream for reading in messages.
	 */
	private BufferedInputStream _bin;

	/**
	 * Constructor for the connection.
	 * 
	 * @param host
	 *            String - the host name or IP of the machine to which we want
	 *            to open a connection.
	 * @param port
	 *            int - the port to which we want to open a connection.
	 * @throws IOException
	 *             If there is a problem making the connection to the host and
	 *             port specified.
	 */
	public JbaseSocketConnection(String host, int port) throws IOException {
		super();
		try {
			this.connect(host, port);
		} catch (UnknownHostException e) {
			logger.log(
					Level.FINE,
					"Failed to connect to host [" + host + "], port ["
							+ port + "]", e);
			throw new IOException(e.getMessage());
		} catch (IOException e) {
			logger.log(
					Level.FINE,
					"Failed to connect to host [" + host + "], port ["
							+ port + "]", e);
			throw e;
        }
	}

	/**
	 * Create a socket connection to the host and port specified, Creates a
	 * BufferedOutputStream for writing and a BufferedInputStream for reading.
	 * 
	 * @param host
	 *            String - The host we want to connect to.
	 * @param port
	 *            int - The port we want to connect to.
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	protected void connect(String host, int port) throws UnknownHostException,
			IOException {
		this._s = new Socket(host, port);

		OutputStream out = this._s.getOutputStream();
		this._bo = new BufferedOutputStream(out);

		InputStream in = this._s.getInputStream();
		this._bin = new BufferedInputStream(in);
	}

	/**
	 * Takes the message passed in and writes it to the server.
	 * 
	 * @param msg
	 *            JbaseMsg - The bytes representing the message to be sent.
	 * @throws IOException
	 *             If there is a problem writing the message.
	 */
	public void write(JbaseMsg msg) throws IOException {
		try {

			byte[] packet = msg.toBytes();
			this.writePacket(packet);

			// now send the data
			byte[] data = msg.getData();
            
            assert (msg.getDataLength() != 0 && data != null) || (msg.getDataLength() == 0 && data == null);
            
            if (data != null) {
                this.writePacket(data);
			}

			this._bo.flush();

			logger.log(
					Level.FINEST,
					"Message sent to host "
							+ this._s.getRemoteSocketAddress().toString()
							+ ", packet length [" + packet.length + "]"
							+ ", data length ["
									+ (data != null ? data.length : 0) + "]");
		} catch (IOException e) {
			logger.log(
					Level.WARNING,
					"An error occurred whilst sending message to host "
							+ this._s.getRemoteSocketAddress().toString(), e);
			throw e;
		}
	}

	/**
	 * Writes the prefix 4 bytes, then the packet to be written.
	 * 
	 * @param packet
	 *            byte[] - the packet to be written.
	 * @return int - The amount of bytes written.
	 * @throws IOException
	 *             If there is a problem writing the packet.
	 */
	private int writePacket(byte[] packet) throws IOException {
		byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];

		ByteTools.writeInt(intByteBuf, packet.length);
		this._bo.write(intByteBuf);
		this._bo.write(packet);

		return packet.length;
	}

	/**
	 * Close the connection.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		try {
			if (this._bo != null) {
				this._bo.close();
			}
			if (this._s != null) {
				this._s.close();
			}
		} catch (IOException e) {
			logger.log(Level.WARNING,
					"An error occurred whilst closing the connection");
			throw e;
		}
	}

	/**
	 * Reads the message from the server and tries to construct a
	 * JbaseMessage object from it. Then reads the associated data packet if
	 * there is one.
	 * 
	 * @param msg
	 *            JbaseMsg - the message object to read data into.
	 * @throws IOException
	 *             If there is a problem reading the message into the object
	 *             provided.
	 */
	public void read(JbaseMsg msg) throws IOException {
		assert msg != null;

		try {
			byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];

			readPacket(intByteBuf);

			int msgLength = ByteTools.readInt(intByteBuf);
			logger.log(Level.FINEST, "Reading message, packet length ["
					+ msgLength + "]");
			if (msgLength < 0) {
				throw new IOException("Invalid packet length [" + msgLength + "]");
			}

			byte[] messageBuffer = new byte[msgLength];
			readPacket(messageBuffer);
			msg.construct(messageBuffer);

			logger.log(Level.FINEST, "Received message from host "
					+ this._s.getRemoteSocketAddress().toString()
					+ ", length read [" + msgLength + "]");

			byte[] data = null;

			if (msg.getDataLength() > 0) {
				readPacket(intByteBuf);

				int dataLength = ByteTools.readInt(intByteBuf);
				if (dataLength < 0) {
					throw new IOException("Invalid data length [" + dataLength + "]");
				}
                  
                assert (dataLength == msg.getDataLength());
				data = new byte[dataLength];
				readPacket(data);
			}

			msg.setData(data);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to receive message", e);
			throw e;
		}
	}

	/**
	 * Helper read method which means that we try to read packet.length bytes.
	 * If this is succesfull then that's fine, however due to buffering etc it
	 * might not be possible to actually read the entire packet in the first
	 * step. So in the case that we don't receive the entire packet in the first
	 * step keep trying until we have the entire packet.
	 * 
	 * @param packetBuffer
	 *            byte[] - the a byte array object to place the result of this
	 *            read into.
	 * @throws IOException
	 *             if a problem was encountered reading the packet (probably a
	 *             connection failure).
	 */
	private void readPacket(byte[] packetBuffer) throws IOException {
		int expected = packetBuffer.length;

		int actuallyRead = 0;
		do {
			int count = this._bin.read(packetBuffer, actuallyRead, expected
					- actuallyRead);

			if (count < 0) {
				throw new EOFException();
			}

			actuallyRead += count;
			if (actuallyRead != expected) {
				logger.log(Level.FINEST, "Partial read [" + actuallyRead
						+ "] of [" + expected + "]");
			}
		} while (actuallyRead != expected);

		assert actuallyRead == expected;
	}

	/**
	 * Getter for the remote socket address to which we are connected.
	 * 
	 * @return SocketAddress - The address to which we are connected.
	 */
	public SocketAddress getRemoteSocketAddress() {
		return this._s.getRemoteSocketAddress();
	}
}
