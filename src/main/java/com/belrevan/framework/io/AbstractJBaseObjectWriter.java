package com.belrevan.framework.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base JBaseObjectWriter implementation that encodes objects; subclasses
 * supply the actual output.
 * 
 */
public abstract class AbstractJBaseObjectWriter implements JBaseObjectWriter {
    private static final Logger log =
        Logger.getLogger(AbstractJBaseObjectWriter.class.getName());
    
    
	abstract protected void outByte(byte[] b) throws IOException;
	
	abstract protected void outByte(int b) throws IOException;
	
	abstract protected void outInt(int i) throws IOException;
	
	abstract protected void outUTF(String s) throws IOException;
	
	abstract protected void flush() throws IOException;
	
	
	/** Method to write an integer to the client.
     * @param i Integer to be written
	 * @throws IOException
	 */
	public void writeInt(int i) throws IOException {
    	log.finest("out.writeByte: 'I'");
        outByte('I');
    	log.finest("out.writeInt: " + i);
        outInt(i);
	}
	
	/** Method to write a String to the client
	* @param s   String to be written
	* @throws IOException
	*/
	 
    public void writeObject(String s) throws IOException {
	   	log.fine("writing String");
    	log.finest("out.writeByte: 's'");
        outByte('s');
	    if (s == null || "".equals(s)) {
	       	log.finest("writing empty string");
	       	outByte(0); outByte(0);
	    } else {
	       	log.finest("out.writeUTF: " + s);
	       	outUTF(s);
	    }
	   	log.finest("out.writeByte: ';'");
	    outByte(';');
	}
	
	/** Method to write byte array to the client
	* @param data   Byte array to be written
	* @throws IOException
	*/
	 
	public void writeObject(byte[] data) throws IOException {
    	outByte('b');
		if (data == null) {
			log.fine("writing byte[] null");
			outInt(0);
		} else {
			log.fine("writing byte[]");
			outInt(data.length);
	        outByte(data);
		}
		
    	log.finest("out.writeByte: ';'");
        outByte(';');
	}
	
	public void writeObject(IByteObject o) throws IOException {
		log.fine("writing IByteObject");
		if (o == null) {
			// write a null object marker
			writeJBaseSerializableObject(null);
		} else {
			log.finest("out.writeByte: 'j'");
	        outByte('j');
	    	outByte('b');
			ByteBuffer bBuf = o.getByteBuffer();
			if (bBuf == null) {
				log.fine("writing byte[] null");
				outInt(0);
			} else {
				log.fine("writing byte[]");
				bBuf.flip(); // set limit to end of buffer, position at 0
				outInt(bBuf.limit());
		        for(int b = 0; b < bBuf.limit(); b++){
		        	outByte(bBuf.get());
		        }
			}
			log.finest("out.writeByte: ';'");
			outByte(';');
			log.finest("out.writeByte: ';'");
			outByte(';');
	    }
	    
	    
	}
	
	public void writeObject(JBaseSerializable o) throws IOException {
		writeJBaseSerializableObject(o);
	}
	
    protected void writeJBaseSerializableObject( JBaseSerializable o) throws IOException {
       try {
        	log.finest("out.writeByte: 'L'");
            outByte('L');
            if (o == null) {
            	// write null :-)
            	log.fine("writing null object:");
               	writeInt(1);
        		log.finest("out.writeByte: ';'");
                outByte(';');
            } else {
                log.fine("writing object: " + o.getClass().getName());
                //Write object type
                int type = o.getType();
               	log.finest("writing type of object: " + type);
                writeInt (type);
                // Write version no of class
                int classVersion = o.getVersion();
               	log.finest("writing version of class: " + classVersion);
                writeInt(classVersion);

                log.fine("calling: " + o.getClass().getName() + ".writeObject(this)");
                o.writeObject(this, classVersion);
                log.fine("finshed: " + o.getClass().getName() + ".writeObject(this)");

        		log.finest("out.writeByte: ';'");
                outByte(';'); 
            }
        } catch (Exception e) {
            e.printStackTrace();
            IOException ioe = new IOException(e.getMessage());
            log.log(Level.SEVERE, "writeObject:", ioe);
            throw(ioe);
        }
    }	
    
    /* (non-Javadoc)
     * @see com.belrevan.framework.io.JBaseObjectWriter#writeRootObject(com.belrevan.framework.io.JBaseSerializable)
     */
    public void writeRootObject(JBaseSerializable o) throws IOException
    {    
       	outByte('[');
    	writeObject(o);
    	outByte(']');
    	flush();
    }	
}
