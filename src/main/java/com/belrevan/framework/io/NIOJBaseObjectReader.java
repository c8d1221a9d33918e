package com.belrevan.framework.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Concrete implementation of JBaseObjectReader which reads the input from a
 * NIO SocketChannel
 */
public class NIOJBaseObjectReader extends AbstractJBaseObjectReader {

    private static final Logger logger = Logger.getLogger(NIOJBaseObjectReader.class.getName());

    /**
     * The maximum time in milliseconds to wait for data to arrive
     * before giving up on a read.
     */
    public static final long READ_TIMEOUT = 30000;

    /**
     * The NIO SocketChannel on which we get the data.
     */
    private SocketChannel _socketChannel = null;

    /**
     * Constant which gives us the amount by which the buffer will
     * be increased if it doesn't have enough room to complete
     * a read operation
     */
    private static final int BUFFER_INCREMENT = 128;

    /**
     * This is used to cache data for subsequent reads from after we have read the
     * actual data from the SocketChannel
     */
    private ByteBuffer _bBuf = ByteBuffer.allocate(BUFFER_INCREMENT);

    /**
     * This is used to indicate whether the socketChannel is closed.
     * If the channel is closed we can't read in any more data, and
     * the connection must be reset.
     */
    private boolean _closed = false;

    /**
     * An ObjectFactory instance.  If we don't have this then we can't be sure of
     * reading in the correct class instances
     */
    private ObjectFactory _objectFactory = null;

    /**
     * constructor for NIOJBaseObjectReader.
     * @param factory ObjectFactory - The object factory to be used to create instances of various objects.
     * @param channel SocketChannel - The channel on which we will read data.
     */
    public NIOJBaseObjectReader(ObjectFactory factory, SocketChannel channel) {
        super();
        this._objectFactory = factory;
        this._socketChannel = channel;
    }

    /**
     * Getter for _objectFactory.
     * @return ObjectFactory - the object factory used to create objects into which the data is read.
     */
    public ObjectFactory getObjectFactory() {
        return this._objectFactory;
    }

    /**
     * Close the reader by closing the underlying socket channel.
     * @throws IOException
     */
    public void close() throws IOException {
        this._socketChannel.close();
    }

    /**
     * Read a byte value from the buffered data.
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#getByte()
     */
    protected byte getByte() throws IOException {
        return this._bBuf.get();
    }

    /**
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#getInt()
     */
    protected int getInt() throws IOException {
         return this._bBuf.getInt();
    }

    /**
     * Read a byte array from the buffered data
     * @param buf byte[] the byte array to read the data into.
     * @return int - The actual number of bytes read.
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#getBytes(byte[])
     */
    protected int getBytes(byte[] buf) throws IOException {
        int startPosition = this._bBuf.position();
        this._bBuf.get(buf);
        return this._bBuf.position() - startPosition;
    }
    
    /**
     * Read a ByteBuffer from the buffered data
     * @param bBuf ByteBuffer the buffer to read the data into.
     * @return int - The actual number of bytes read.
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#getBytes(ByteBuffer)
     */
    protected int getBytes(ByteBuffer bBuf) throws IOException {
        int size = bBuf.limit() - bBuf.position();
        byte[] tmpBuf = new byte[size];
        this._bBuf.get(tmpBuf);
        bBuf.put(tmpBuf);
        return size;
    }

    protected int inBytes(int numberOfBytesToRead) throws IOException {
        int bytesRead = this.doRead(numberOfBytesToRead);

        if (bytesRead < 0) {
            this._closed = true;
        }

        return bytesRead;
    }

    /**
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#readUTF()
     */
    protected String readUTF() throws IOException {
        int length = this._bBuf.getShort() & 0xFFFF;
        byte[] strBytes = new byte[length];
        this._bBuf.get (strBytes);
        return new String (strBytes, "UTF-8");
    }

   /**
     * Reads data from the SocketChannel.  This breaks down into two types reading from the actual
     * SocketChannel into the buffer, and reading from the buffer (the latter is implemented at the
     * level of AbstractJBaseObjectReader).
     * @param numberOfBytes int - The number of bytes to read.
     * @return int - The actual number of bytes read.
     * @throws IOException
     */
    protected int doRead(int numberOfBytes) throws IOException {
        int retCode = 0;
        if (this._socketChannel != null && this._socketChannel.isConnected()) {
            this._bBuf.clear();

            this.checkBuffer (numberOfBytes);

            this._bBuf.limit(numberOfBytes);
            this._bBuf.rewind();
            int count = 1;
            int byteRead = 0;
            Selector readSelector = null;
            SelectionKey tmpKey = null;
            try {
                while (count > 0) {
                    count = this._socketChannel.read(this._bBuf);
                    if (count > -1) {
                        byteRead = byteRead + count;
                    }
                    else
                    {
                        byteRead = count;
                    }
                }

                if (byteRead == 0) {
                    readSelector = SelectorProvider.provider().openSelector();
                    if (readSelector == null) {
                        // Give up
                        return 0;
                    }
                    count = 1;
                    tmpKey = this._socketChannel.register(readSelector, SelectionKey.OP_READ);
                    tmpKey.interestOps(tmpKey.interestOps() | SelectionKey.OP_READ);
                    int code = readSelector.select(READ_TIMEOUT);
                    tmpKey.interestOps(tmpKey.interestOps() & ~SelectionKey.OP_READ);
                    if (code == 0) {
                        // Timeout expired
                        return 0;
                    }
                    // Try read again
                    while (count > 0) {
                        count = this._socketChannel.read(this._bBuf);
                        if (count > -1) {
                            byteRead = byteRead + count;
                        }
                        else
                        {
                            byteRead = count;
                        }
                    }
                }
                logger.log (Level.FINEST, "Expected " + numberOfBytes + ", received " + byteRead);
                retCode = byteRead;
            } catch (IOException e) {
                this._closed = true;
                throw e;
            } finally {
                if (tmpKey != null) {
                    tmpKey.cancel();
                }
                if (readSelector != null) {
                    try {
                        readSelector.selectNow();
                        readSelector.close();
                    } catch (IOException ignore) {
                    }
                    readSelector = null;
                }
            }
            this._bBuf.flip();
        } else {
            retCode = -1;
        }

        return retCode;
    }

    /**
     * Check that the current buffer capacity is sufficient to hold the amount of data you want to read.
     * @param newDataLength int - the overall size that the buffer will be.
     */
    protected void checkBuffer(int newDataLength) {
        if (newDataLength + this._bBuf.position() > this._bBuf.capacity()) {
            ByteBuffer buf = this._bBuf.duplicate();
            buf.rewind();

            int bufferIncrement = this._bBuf.capacity() + BUFFER_INCREMENT;
            this._bBuf = ByteBuffer.allocate(newDataLength + bufferIncrement);
            this._bBuf.put(buf);
        }
    }

    /**
     * Getter to indicate whether the connection is closed.
     * @return boolean
     */
    public boolean isClosed() {
        return this._closed;
    }

    /**
     * Set the socketChannel.
     * @param socketChannel SocketChannel
     */
    public void setSocketChannel (SocketChannel socketChannel) {
        this._closed = false;
        this._socketChannel = socketChannel;
    }


}
