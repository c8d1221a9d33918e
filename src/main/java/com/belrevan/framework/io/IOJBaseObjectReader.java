package com.belrevan.framework.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * IOJBaseObjectReader is a JBaseObjectReader implementation that reads from an
 * InputStream.
 *   
 */
public class IOJBaseObjectReader extends AbstractJBaseObjectReader {
    /** object factory to create actual objects read from the stream */
    private ObjectFactory _objectFactory = null;

    /** Stream to read */
    private InputStream _is = null;
    
    /** Our managed buffer */
	private PrefixByteBuffer buffer = null;

	/** Our root length */
	private byte[] rootLength = null;
	
    /**
     * Constructor
     */
    protected IOJBaseObjectReader() {
    	
    }
    
    /**
     * Constructor
     * @param factory Factory creating the objects read
     * @param is Stream to read from
     */
    public IOJBaseObjectReader(ObjectFactory factory, InputStream is) {
        super();

        // Set object factory
        _objectFactory = factory;
    	
    	buffer = new PrefixByteBuffer();
    	rootLength = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
    	
    	_is = is;
    }

    /**
     * Constructor
     * @param factory Factory creating the objects read
     * @param b Bytes to read from
     */
    public IOJBaseObjectReader(ObjectFactory factory, byte[] b) {
        super();

        // Set object factory
        _objectFactory = factory;
    	
    	buffer = new PrefixByteBuffer();
    	buffer.putBytes(b); // set buffer with the byte []
    	rootLength = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
    	
    	_is = null;
    }
    
    public ObjectFactory getObjectFactory() {
    	return _objectFactory;
    }
    
    /**
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#close()
     */
	public void close() throws IOException {
		if (null != _is) {
			_is.close();
		}
		buffer = null;		
	}

    protected byte getByte() throws IOException {
        return buffer.getByte();
    }

    protected int getInt() throws IOException {
        return buffer.getInt();
    }
    
    protected int getBytes(byte[] buf) throws IOException {
    	buffer.getBytes(buf);
        return buf.length;
    }

    protected int getBytes(ByteBuffer bBuf) throws IOException {
    	buffer.getBytes(bBuf);
        return bBuf.position() - 1;
    }

    protected String readUTF() throws IOException {
        return buffer.getUTF8();
    }
    
		
	protected int inBytes(int numberOfBytesToRead) throws IOException {
		return numberOfBytesToRead;
	}

    /**
     * Whether the server has closed the connection.
     * @return always <code>false</code>
     */
    protected boolean isClosed() {
        return false;
    }
	
    /**
     * Read a chunk of data and stop after reading the specified amount of bytes. 
     * Reads a chunk of data and signals it is ready to unpack and read.
     * @return int The number of bytes read from the stream
     * @throws IOException 
     */
    protected int bufferedRead() throws IOException
    {	
    	if (_is != null) {
    		int bytesRead = 0;
    		int thisRead = 0;
    		while (bytesRead < rootLength.length) {
    			thisRead = _is.read(rootLength, bytesRead, rootLength.length - bytesRead);
    			if (-1 == thisRead) {
    				throw new IOException("Server disconnected");
    			}
    			bytesRead += thisRead;
			}
		
    		int serializedDataLen = ByteTools.readInt(rootLength);
    		if (serializedDataLen < 0) {
    			throw new IOException("Invalid length: " + serializedDataLen);
    		}
    		buffer.readFrom(_is, serializedDataLen); // read data
    	} else {
    		if (buffer == null) {
    			throw new IOException("Buffer not initialised");
    		}
    	}

    	// check whether data must be unpacked
    	if (isUnpackRequired()) {
    		unpack();
    	}
    	
    	// wrap up and ready to read
    	int length = buffer.length();
    	buffer.flip();
    	    	
		return length;
    }

    /**
     * Unpacks previously compressed data in such a manner so as to make it transparent 
     * to the rest of the logic.
     */
    public void unpack() throws IOException
    {
    	byte[] unpacked = new GZipCompressor().uncompress(buffer.getBackingArray(), buffer.getStartOffset() + 1 /*[*/ + 4 /*ZIP*/, buffer.length() - 1 /*[*/ - 4 /*ZIP*/ - 1 /*]*/);
    	buffer.clear();
    	buffer.putByte('[');
    	buffer.putBytes(unpacked);
    	buffer.putByte(']');
    }
    
    /**
     * Checks whether the message arriving should be unpacked.
     * Sizes over 25 bytes that has a magic number [GZIP] is expected to be unpacked.
     * @return <code>true</code> if data is in compressed format
     */
    public boolean isUnpackRequired() throws IOException
    {
		if (buffer.length() > 25)
		{
			byte[] arr = buffer.getBackingArray();
			int offSet = buffer.getStartOffset();
			if (arr[offSet] == '[' && arr[offSet + 1] == 'G' && arr[offSet + 2] == 'Z' && arr[offSet + 3] == 'I' && arr[offSet + 4] == 'P'
        		&& arr[offSet + buffer.length() - 1] == ']')
			{
    			return true;
			}
		}
		return false;
    }	
}
