/*
 * Decodes a tagged binary format into strings, byte arrays, byte objects and factory-built
 * serializable objects. Subclasses supply the raw byte, int, UTF and bulk reads, and this class
 * interprets the one-character type codes that precede each value and checks the ';' that ends it.
 * readRootObject first calls bufferedRead to load one length-prefixed frame, then expects '['
 * followed by one object and ']'. An object tagged 'L' carries an 'I'-tagged type and version. The
 * factory creates the instance, which then reads its own fields back through this reader, so
 * nested reads re-enter readObject.
 */
package com.belrevan.framework.io;

import com.belrevan.framework.io.exception.UnexpectedCharacterException;
import com.belrevan.framework.io.exception.UnknownTypeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The AbstractJBaseObjectReader class is abstract class that should be extended
 * to implement an ObjectReader.
 *   
 */
public abstract class AbstractJBaseObjectReader implements JBaseObjectReader {
    protected static final Logger log = Logger.getLogger(AbstractJBaseObjectReader.class.getName());
    /**
     * Class name passed as the source class to the logger's entering, exiting and throwing calls.
     */
    private static String CN =  AbstractJBaseObjectReader.class.getName();
    
    /**
     * Block size by which a byte buffer is grown.
     */
    private static final int BUFFER_INCREMENT = 64;

	/**  
	 * Retrieve more bytes from the underlying IO streamer.
	 * Note contract: block until the specified count number of bytes 
	 * are available in the backing array.  Returns the number of bytes requested or -1
	 * if the read was not successful.
	 * 
	 * @param numberOfBytesToRead Number of bytes to read
	 * @return Number of bytes read
	 * @throws IOException 
	 */
	abstract protected int inBytes(int numberOfBytesToRead) throws IOException;
	
	
	abstract protected byte getByte() throws IOException;
	
	abstract protected int getInt() throws IOException;
	
	abstract protected int getBytes(byte[] buf) throws IOException;
	
	abstract protected int getBytes(ByteBuffer bBuf) throws IOException;
	
	abstract protected String readUTF() throws IOException;
			
	abstract public void close() throws IOException;
	
    /**
     * Rejects negative lengths from the stream before they are used as an array size or buffer
     * limit. There they would fail with a less descriptive runtime exception.
     */
    private static int checkLength(int length) throws IOException
    {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        return length;
    }

    /**
     * Consumes exactly one byte. Every object read ends with this call so the position stays
     * aligned on the next value's type code.
     */
    private void checkEndOfObjectMarker() throws IOException
    {	
        char code = (char)getByte();
        if (code != ';') {
        	log.warning("End of object marker ';' not found, instead got: '" + code + "'");
            log.info("Throwing UnexpectedCharacterException");
            throw new UnexpectedCharacterException(code);
        }
    }
    
	/**
	 * Dispatches on the leading code: 's' is a UTF string, 'b' is a length-prefixed byte array
	 * that must be read in full, and 'j' is a byte object. Any other code goes to
	 * readJBaseSerializableObject, which accepts only 'L'.
	 */
	public Object readObject() throws IOException, ClassNotFoundException {
		log.entering(CN, "readObject");
		
		Object o = null;

		char code = (char)getByte();
		log.finest("readObject() code => " + code);

        if (code == 's') {
        	log.fine("Reading a string");
            o = readUTF();
            log.finest("read string: '" + o + "'");
        } else if (code == 'b') {
        	log.fine("Reading a byte array");
            // byte array
        	int length = checkLength(getInt());
            byte[] bytes = new byte[length];
            int bytesRead = getBytes(bytes);
            if (length != bytesRead) {
                throw new IOException("Failed to read bytes");
            }
            o = bytes;
            log.finest("read byte[] length " + length);
        } else if (code == 'j') {
        	// readByteObject consumes its own ';' and the check below consumes a second one,
        	// matching the two ';' the writer emits after a non-null IByteObject.
        	o = readByteObject(code, null);
        } else {
        	o = readJBaseSerializableObject(code, null);
        }
        checkEndOfObjectMarker();
        return o;
	}
	
	/**
	 * Fills the caller's instance when one is given; the factory is consulted only when o is null.
	 */
	public JBaseSerializable readObject (JBaseSerializable o) throws IOException, ClassNotFoundException {
		char code = (char)getByte();
		log.finest("readObject() code => " + code);
        o = readJBaseSerializableObject(code, o);
        checkEndOfObjectMarker();
        return o;
	}

	public IByteObject readObject (IByteObject o) throws IOException {
		char code = (char)getByte();
		log.finest("readObject() code => " + code);
		o = readByteObject(code, o);
        checkEndOfObjectMarker();
        return o;
	}	
	
	/**
	 * Accepts 'j' followed by 'b' and a length for data. It also accepts 'L' with type 1 as a null
	 * marker and leaves that marker's trailing ';' to the caller.
	 */
	protected IByteObject readByteObject(char code, IByteObject o) throws IOException {
		if (code == 'j') {
			code = (char)getByte();
        	if (code == 'b') {
        		log.fine("Reading a ByteObject");
        		if (o == null) {
                    o = new ByteObject();
                }
        		
                ByteBuffer bBuf = o.getByteBuffer();

                int length = checkLength(getInt());

                bBuf = checkBuffer(bBuf,  length);
                
                // Caps the limit so getBytes fills exactly length bytes after existing content.
                // For example, position 10 and length 5 give limit 15.
                bBuf.limit(bBuf.position() + length);

                getBytes(bBuf);

                o.setByteBuffer(bBuf);
                checkEndOfObjectMarker();
                log.finest("read ByteObject length " + length);
                
                return o;
            } else {
            	log.warning("readObject: Unexpected character: '" + code + "'");
                throw new UnexpectedCharacterException(code);
            }
        } else if (code == 'L') {
            int objectType = (char)readInt();
            // The writer encodes a null object as 'L', 'I', 1, ';', so any other type here means
            // the stream holds a real object where a byte object was expected.
            if (objectType != 1) {
                // We are expecting a null object
                throw new IOException("Expected Null object, received " + objectType);
            }
            return null;
        } else {
        	// unknown character
        	log.warning("readObject: Unexpected character: '" + code + "'");
            throw new UnexpectedCharacterException(code);
        }
	}
	
	/**
	 * Grows the buffer only when the new data would not fit. The duplicate is flipped so its limit
	 * becomes the old position, and only the bytes already written are copied, leaving the
	 * original buffer untouched. For example, capacity 100, position 90 and length 20 give 110 >
	 * 100, an increment of 100/64*64 = 64 and a new capacity of 20+90+64 = 174, with position 90
	 * after the copy.
	 */
	protected ByteBuffer checkBuffer(ByteBuffer bBuf, int newDataLength) {
		if (bBuf.position() + newDataLength > bBuf.capacity()) {
            ByteBuffer buf = bBuf.duplicate();
            buf.flip();
            // increase to next buffer block in size
            int bufferIncrement = bBuf.capacity() / BUFFER_INCREMENT *  BUFFER_INCREMENT;
            log.fine("AbstractJBaseObjectReader new buffer size [" + newDataLength + buf.limit() + bufferIncrement + "]");
            bBuf =
                ByteBuffer.allocate(
                    newDataLength + buf.limit() + bufferIncrement);
            bBuf.put(buf);
        }
		
		return bBuf;
	}
	
    /**
     * Reads the 'I'-tagged type and, if the instance exists, its 'I'-tagged version before
     * delegating to it. If the factory returns null, no version is read and null is returned.
     */
    protected JBaseSerializable readJBaseSerializableObject (char code, JBaseSerializable o) throws IOException, ClassNotFoundException {
        if (code == 'L') {
        	int objectType = (char)readInt();
            log.fine("objectType: " + objectType);

            if (o == null) {
            	ObjectFactory factory = getObjectFactory();
            	o = factory.createGenericObjects(objectType);
            }
            
            if (o != null) {
            	int classVersion = (char)readInt();
            	log.fine("classVersion: " + classVersion); 
            	
            	log.fine("Calling o.readObject(this)");
            	o.readObject(this, classVersion);
            	log.fine("Finshed o.readObject(this)");            
            }
            return o;
        } else {
        	log.warning("readObject: Unexpected character: '" + code + "'");
        	UnexpectedCharacterException t = new UnexpectedCharacterException(code);
        	log.throwing(CN, "readObject", t); 
            throw t;
        }
    }
		
    protected abstract ObjectFactory getObjectFactory() throws UnknownTypeException;
    
	/**
	 * Every int written through the public API is preceded by an 'I' tag; the raw 4-byte value
	 * follows.
	 */
	public int readInt() throws IOException {
		log.entering(CN, "readInt");
		
		char c =  (char)getByte();
        log.finest("dis.readByte() => '" + c + "'");
        if (c != 'I') {
        	log.warning("readObject: expected 'I', instead got: '" + c + "'");
        	UnexpectedCharacterException uce = new UnexpectedCharacterException(c);
        	log.throwing(CN, "readInt", uce); 
            throw uce;
        }
        int i = getInt();
        log.finest("dis.readInt() => " + i);
        log.exiting(CN, "readInt");
        return i;
	}
	
	/** Method to read a byte array
	* @return    byte array
	* @throws IOException
	*/
    public byte[] readBytes() throws IOException {
        log.entering(CN, "readBytes");
        byte[] bytes = null;
        char code = (char)getByte();
        log.finest("dis.readByte() => " + code);

        if (code != 'b') {
        	log.warning("Expected 'b' (byte[] prefix) not found, instead got: '" + code + "'");
            log.info("Throwing UnexpectedCharacterException");
            throw new UnexpectedCharacterException(code);
        }
        log.fine("Reading an array of bytes");
		int length = checkLength(getInt());
		bytes = new byte[length];
		getBytes(bytes);
        checkEndOfObjectMarker();
        log.exiting(CN, "readBytes");
        return bytes;
    }

    /** Method to read a String
    * @return    String
    * @throws IOException
    */
    public String readString() throws IOException {
        Object o = null;

        try {
            o = readObject();
            if (o == null) {
            	return (String) o;
            }
            if (o instanceof String) {
                return ((String) o);
            } else if (o instanceof ByteObject) {
                return new String(((ByteObject) o).getBytes(),"UTF-8");
            } else {
                throw new RuntimeException("Unable to read object");
            }
        } catch (ClassNotFoundException cnfe) {
            throw new IOException("Unable to read object", cnfe);
        }
    }

	public JBaseSerializable readRootObject() throws IOException,
			ClassNotFoundException {
		JBaseSerializable o = null;
		
		try {
			// A negative result from bufferedRead signals end of stream, and null is returned
			// instead of an exception.
			int length = bufferedRead();
			if (length < 0) {
				// closed socket
				log.log(Level.FINE, "Client closed connection");
				return null;
			}
			byte b = getByte();
			if (b != '[') {
				throw new IOException("Expected START OF ROOT OBJECT ([), got: " + (char)b);
			}
			// If the root is not a JBaseSerializable (for example a String), the resulting
			// ClassCastException is wrapped by the generic catch below. IOException and
			// ClassNotFoundException pass through unchanged.
			o = (JBaseSerializable) readObject();
			b = getByte();
			if (b != ']') {
				throw new IOException("Expected END OF ROOT OBJECT (]), got: " + (char)b);
			}
		} catch (IOException e) {
			throw e;
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Error in reading root object", e);
		}
		return o;
	}

    /**
     * Read a chunk of data and stop after reading the specified amount of bytes. 
     * Reads a chunk of data and signals it is ready to unpack and read.
     * @return int The number of bytes read from the stream
     * @throws IOException 
     */
    protected int bufferedRead() throws IOException
    {	
		// get length
    	int bytesRead = inBytes(ByteTools.SIZE_OF_AN_INT_IN_BYTES);
    	// Reads the 4-byte frame length first, then that many payload bytes. A negative result
    	// from the first inBytes skips the payload read and is returned as the end-of-stream
    	// signal.
    	if (bytesRead >= 0) {             	
    		int serializedDataLen = checkLength(getInt());

    		// read data
    		bytesRead = inBytes(serializedDataLen);
            // Checked only when assertions are enabled; otherwise a short read is returned as is.
            assert(bytesRead == serializedDataLen); 
    	}
    	return bytesRead;
    }
}
