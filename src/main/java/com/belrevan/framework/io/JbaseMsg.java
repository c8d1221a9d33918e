/*
 * Defines a fixed-layout message and converts it to and from bytes. The message has seventeen
 * integer header fields, an optional buffer and a separately carried data block. Subclasses supply
 * storage through the abstract getters and setters; toBytes reads them in a fixed order and
 * construct writes them back in that same order, so the two methods must change together. The
 * header carries both the buffer length and the data length, and the buffer bytes follow it, but
 * the data payload is not included. JbaseSocketConnection sends toBytes output as one packet and
 * the data as a second, and after construct it uses getDataLength to decide whether to read that
 * second packet.
 */
package com.belrevan.framework.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JbaseMsg {
	private static Logger logger = Logger.getLogger(JbaseMsg.class.getName());

	/**
	 * Four zero bytes, written in place of the error field and in place of the length of a null
	 * buffer or null data.
	 */
	private static byte[] ZERO = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
	
	public abstract int getMagic ();
	public abstract int getFunction ();
	public abstract int getError ();
	public abstract int getUser0 ();
	public abstract int getUser1 ();
	public abstract int getUser2 ();
	public abstract int getUser3 ();
	public abstract int getUser4 ();
	public abstract int getUser5 ();
	public abstract int getUser6 ();
	public abstract int getUser7 ();
	public abstract int getUser8 ();
	public abstract int getUser9 ();
	public abstract int getUser10 ();
	public abstract int getUser11 ();
	public abstract byte[] getBuffer ();
	public abstract byte[] getData ();
    
	public abstract void setMagic (int magic);
    public abstract void setFunction (int function);
    public abstract void setError (int error);
    public abstract void setUser0 (int user0);
    public abstract void setUser1 (int user1);
    public abstract void setUser2 (int user2);
    public abstract void setUser3 (int user3);
    public abstract void setUser4 (int user4);
    public abstract void setUser5 (int user5);
    public abstract void setUser6 (int user6);
    public abstract void setUser7 (int user7);
    public abstract void setUser8 (int user8);
    public abstract void setUser9 (int user9);
    public abstract void setUser10 (int user10);
    public abstract void setUser11 (int user11);
    public abstract void setBuffer (byte[] buf);
    public abstract void setData (byte[] data);
    
    /**
     * Data length taken from a received header by construct; toBytes does not use it and writes
     * getData().length instead, so the two can differ on a message built locally.
     */
    private int _dataLength;
    
    public void setDataLength (int length) {
        _dataLength = length;
    }
    
    public int getDataLength () {
        return _dataLength;
    }
    
    public JbaseMsg () {
        super();
    }
    
    /**
     * construct calls the subclass setters here, before the subclass's own field initializers run,
     * so those setters must not rely on subclass state being initialized.
     */
    public JbaseMsg (byte[] message) {
        super();
        construct(message);
    }
    
    protected byte[] toBytes () {
        byte[] ret;
        // Reused for every field; each bout.write copies its bytes at once, so overwriting it for
        // the next field is harmless.
        byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
        // The stream grows past this capacity when a buffer is appended after the header.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(68); // 17 integers
   
        try {
            byte[] buffer = getBuffer();
            byte[] data = getData();
            
            ByteTools.writeInt(intByteBuf, getMagic());
            bout.write(intByteBuf);
            
            ByteTools.writeInt(intByteBuf, getFunction());
            bout.write(intByteBuf);
            
            // The error slot is always sent as zero, whatever getError returns; construct still
            // reads that slot into setError.
            bout.write(ZERO);
        
            ByteTools.writeInt(intByteBuf, getUser0());
            bout.write(intByteBuf);                        

            ByteTools.writeInt(intByteBuf, getUser1());
            bout.write(intByteBuf);

            ByteTools.writeInt(intByteBuf, getUser2());
            bout.write(intByteBuf);

            ByteTools.writeInt(intByteBuf, getUser3());
            bout.write(intByteBuf);

            ByteTools.writeInt(intByteBuf, getUser4());
            bout.write(intByteBuf);

            ByteTools.writeInt(intByteBuf, getUser5());
            bout.write(intByteBuf);

            ByteTools.writeInt(intByteBuf, getUser6());
            bout.write(intByteBuf);

            ByteTools.writeInt(intByteBuf, getUser7());
            bout.write(intByteBuf);
            
            ByteTools.writeInt(intByteBuf, getUser8());
            bout.write(intByteBuf);
            
            ByteTools.writeInt(intByteBuf, getUser9());
            bout.write(intByteBuf);
            
            ByteTools.writeInt(intByteBuf, getUser10());
            bout.write(intByteBuf);            
            
            ByteTools.writeInt(intByteBuf, getUser11());
            bout.write(intByteBuf);            

            // A null buffer is sent as length zero, so construct on the receiving side skips
            // reading buffer bytes.
            if (buffer != null) {
            	ByteTools.writeInt(intByteBuf, buffer.length);
            	bout.write(intByteBuf);
            } else {
            	bout.write(ZERO);
            }
            
            // Only the data length travels in this header; JbaseSocketConnection.write sends the
            // data bytes themselves as a separate packet.
            if (data != null) {
            	ByteTools.writeInt(intByteBuf, data.length);
            	bout.write(intByteBuf);                
            } else {
            	bout.write(ZERO);
            }
            
            // Buffer bytes follow the 68-byte header directly, so a 10-byte buffer gives a 78-byte
            // result.
            if (buffer != null) {
                bout.write(buffer);
            }
        } catch (IOException e) {
            // On failure the error is only logged, and the bytes written so far are still returned
            // below.
            logger.log(Level.SEVERE, "Failed to build Jbase message", e);
        }
        		
        ret = bout.toByteArray();
                
        return ret;
    }
    
    /**
     * Fields are read in exactly the order toBytes writes them, each through the matching subclass
     * setter.
     */
    protected void construct (byte[] message) {
        try {
            byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];

            ByteArrayInputStream bin = new ByteArrayInputStream(message);
        
            bin.read(intByteBuf);
            setMagic(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);
            setFunction(ByteTools.readInt(intByteBuf));
            
            bin.read(intByteBuf);         
            setError(ByteTools.readInt(intByteBuf));
            
            bin.read(intByteBuf);            
            setUser0(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser1(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser2(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser3(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser4(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser5(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser6(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser7(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser8(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser9(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser10(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);            
            setUser11(ByteTools.readInt(intByteBuf));
            
            bin.read(intByteBuf); 
            // Kept local: the buffer length only sizes the read below and is not stored.
            int bufferLength = ByteTools.readInt(intByteBuf);

             
            bin.read(intByteBuf);
             // Stored for the caller, because the data is not in this message;
             // JbaseSocketConnection.read reads it next when this value is above zero.
             setDataLength (ByteTools.readInt(intByteBuf));

            // A zero or negative length leaves the buffer untouched: setBuffer is not called and
            // any earlier buffer stays. Example: with 78 message bytes and a length of 10, ten
            // bytes remain after the header and are read; a length of 20 exceeds them and fails.
            if (bufferLength > 0) {
                if (bufferLength > bin.available()) {
                    throw new IOException("Buffer length [" + bufferLength
                            + "] exceeds message size");
                }
                byte[] buffer = new byte[bufferLength];
                bin.read(buffer); 
                setBuffer(buffer);
            }
        } catch (IOException e) {
            // Parse errors are only logged: fields already set keep their new values and the
            // caller gets no exception.
            logger.log(Level.SEVERE, "Failed to parse message", e);
        }
    }
}
