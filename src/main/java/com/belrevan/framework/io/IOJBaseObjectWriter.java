package com.belrevan.framework.io;

import java.io.IOException;
import java.io.OutputStream;

public class IOJBaseObjectWriter extends AbstractJBaseObjectWriter {
	private PrefixByteBuffer buffer = null;
    private OutputStream _os = null;
    private boolean _compressed = false;
    private int _compressionThreshold = 0;
        
    public IOJBaseObjectWriter (final OutputStream os) {
    	super();
    	init (os);
    }

    /**
     * 
     * @param os
     * @param compressed Whether compressed
     * @param compressionThreshold Data that's size is at or exceeds the given threshold will
     * be compressed (when the single argument constructor is used the threshold defaults to 0)
     */
    public IOJBaseObjectWriter (final OutputStream os, final boolean compressed, final int compressionThreshold) {
    	super();
    	_compressed = compressed;
    	_compressionThreshold = compressionThreshold;
    	init(os);
    }
    
    private void init (final OutputStream os) {
    	buffer = new PrefixByteBuffer();
    	_os = os;    	
    }

	/**
	 * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#close()
	 */
	public void close() throws IOException {
		if (null != _os) {
			_os.close();
		}
		buffer = null;
	}

	/* (non-Javadoc)
	 * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#flush()
	 */
	protected void flush() throws IOException {
		if (_compressed && buffer.length() >= _compressionThreshold) {
    		// compress and push preceding info
	    	byte[] packed = new GZipCompressor().compress(buffer.getBackingArray(), buffer.getStartOffset() + 1, buffer.length() - 1 /*[*/ - 1 /*]*/);
	    	buffer.clear();
	    	buffer.putBytes(packed);
	    	buffer.putByte(']');
	    	buffer.pushByte('P');
	    	buffer.pushByte('I');
	    	buffer.pushByte('Z');
	    	buffer.pushByte('G');
	    	buffer.pushByte('[');
	    	
	    	// prepend with length
	    	buffer.pushInt(packed.length + 1 /*[*/ + 4 /*ZIP*/ + 1 /*]*/);
   		} else {
   			// prepend with length
	    	buffer.pushInt(buffer.length());
    	} 
		buffer.writeTo(_os);
	}

	/* (non-Javadoc)
	 * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outByte(byte[])
	 */
	protected void outByte(byte[] b) throws IOException {
		buffer.putBytes(b);
	}

	/* (non-Javadoc)
	 * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outByte(int)
	 */
	protected void outByte(int b) throws IOException {
		buffer.putByte(b);
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outInt(int)
	 */
	protected void outInt(int i) throws IOException {
		buffer.putInt(i);
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outUTF(java.lang.String)
	 */
	protected void outUTF(String s) throws IOException {
		buffer.putUTF8(s);
	}
    
}
