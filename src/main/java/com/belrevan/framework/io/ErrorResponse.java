package com.belrevan.framework.io;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * An Error Response
 */
public class ErrorResponse extends Response
{
    private static final Logger log = Logger.getLogger(ErrorResponse.class.getName());
    private static String CN =  ErrorResponse.class.getName();  	
	
    private SQLError err;

	
	/* (non-Javadoc)
	 * @see com.belrevan.framework.io.JBaseSerializable#writeObject(com.belrevan.framework.io.JBaseObjectWriter, int)
	 */
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		
	}

	/* (non-Javadoc)
	 * @see com.belrevan.framework.io.JBaseSerializable#readObject(com.belrevan.framework.io.JBaseObjectReader, int)
	 */
	public void readObject(JBaseObjectReader in, int version) throws IOException, ClassNotFoundException {
		log.entering(CN, "readObject");
		log.fine("Reading SQL error");
		err = (SQLError)in.readObject();
		log.exiting(CN, "readObject");
	}
	
	/**
	 * @return Returns the SQL error.
	 */
	public SQLError getSQLError()
	{
		return err;
	}		

	/**
	 * @return Returns the error message.
	 */
	public String getMessage()
	{
		return err.getMessage();
	}	
	
	/**
	 * Ideally the status should be SQLSuccess (0) for successful requests 
	 * and SQLError (-1) for failed requests (Though there are more possible ODBC return codes)
	 */
	public int getStatus()
	{
		if ("00".equals(err.getSQLClass()) && "000".equals(err.getSQLSubClass())) {
			return 0;
		} else {
			return -1;
		}
	}
	/* (non-Javadoc)
	 * @see com.belrevan.framework.io.JBaseSerializable#getType()
	 */
	public int getType() {
		return 102;
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.framework.io.JBaseSerializable#getVersion()
	 */
	public int getVersion() {
		return 0;
	}
}
