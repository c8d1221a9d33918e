package com.belrevan.framework.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

public class NIOJBaseObjectWriter extends AbstractJBaseObjectWriter {
    
    public static final long WRITE_TIMEOUT = 30000;
    private SocketChannel _socketChannel = null;
    
    /**
     * Constant which gives us the amount by which the buffer will
     * be increased if it doesn't have enough room to complete
     * a write operation
     */
    private static final int BUFFER_INCREMENT = 128;
    
    private ByteBuffer _bBuf = ByteBuffer.allocate(BUFFER_INCREMENT);

    public NIOJBaseObjectWriter (SocketChannel socketChannel) {
        super();
        this._socketChannel = socketChannel;
    }
    
    /**
     * Close the socket channel
     * @throws IOException
     */
    public void close() throws IOException {
        this._socketChannel.close();
    }

    protected void flush () throws IOException {
        byte[] intBytes = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
        ByteBuffer intBuf = ByteBuffer.wrap(intBytes);
        
        intBuf.putInt(this._bBuf.position());
        NIOJBaseObjectWriter.write(this._socketChannel, intBuf);
        NIOJBaseObjectWriter.write(this._socketChannel, this._bBuf);
    }
    
    /**
     * Write buffer to the channel
     * 
     * @param channel
     *            SocketChannel to which to write
     * @param buffer
     *            ByteBuffer to write
     */
    static private void write(SocketChannel channel, ByteBuffer buffer)
            throws IOException {
        Selector writeSelector = null;
        SelectionKey key = null;
        int attempts = 0;

        try {
            buffer.limit(buffer.position());
            buffer.flip();
            while (buffer.hasRemaining()) {
                int len = channel.write(buffer);
                attempts++;

                if (len < 0) {
                    throw new EOFException();
                }
                if (len == 0) {
                    // Couldn't write any, register for wakeups and wait
                    if (writeSelector == null) {
                        writeSelector = SelectorProvider.provider()
                                .openSelector();
                        if (writeSelector == null)
                            // Give up
                            continue;
                    }
                    key = channel.register(writeSelector, SelectionKey.OP_WRITE);
                    if (writeSelector.select(WRITE_TIMEOUT) == 0) {
                        if (attempts > 2) {
                            throw new IOException("Client disconnected");
                        }
                    } else {
                        attempts--;
                    }
                } else {
                    //count wrote..
                    attempts = 0;
                }
            }
        } finally {
            if (key != null) {
                key.cancel();
                key = null;
            }
            if (writeSelector != null) {
                // Not necessary if we cancel everything?
                writeSelector.selectNow();
                writeSelector.close();
                writeSelector = null;
            }
            buffer.clear();
        }
    }

    /**
     * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outByte(byte[])
     */
    protected void outByte(byte[] b) {
        this.checkBuffer(b.length);
        this._bBuf.put(b);
    }

    /**
     * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outByte(int)
     */
    protected void outByte(int b) {
        this.checkBuffer (1);
        this._bBuf.put ((byte)b);
    }

    /**
     * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outInt(int)
     */
    protected void outInt(int i) {
        this.checkBuffer(ByteTools.SIZE_OF_AN_INT_IN_BYTES);
        this._bBuf.putInt(i);
    }

    /**
     * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outUTF(String)
     */
    protected void outUTF(String s) {
        try {
            byte[] b = s.getBytes("UTF-8");
            this.checkBuffer(b.length + 2);
            this._bBuf.putShort ((short) b.length);
            this._bBuf.put (b);
        } catch (UnsupportedEncodingException e) {
            assert false;
        }
    }

    /**
     * Check to make sure that the buffer is big enough
     * to be able to hold a certain amount of data.
     * @param newDataLength int
     */
    protected void checkBuffer(int newDataLength) {
        if (newDataLength + this._bBuf.position() > this._bBuf.capacity()) {
            ByteBuffer buf = this._bBuf.duplicate();
            buf.flip();
            
            int bufferIncrement = this._bBuf.capacity() + BUFFER_INCREMENT;
            this._bBuf = ByteBuffer.allocate(newDataLength + bufferIncrement);
            this._bBuf.put (buf);
        }
    }

    /**
     * Setter for the socket channel 
     * @param socketChannel
     */
    public void setSocketChannel(SocketChannel socketChannel) {
        this._socketChannel = socketChannel;
    }
}
