/*
 * Holds an SQL error read from a JBaseObjectReader as three strings, read in this order: class,
 * subclass and message. Writing is a no-op, and getType and getVersion return fixed values.
 */
package com.belrevan.framework.io;

import java.io.IOException;
import java.util.logging.Logger;

public class SQLError implements JBaseSerializable {
	private static final Logger log = 
		Logger.getLogger(SQLError.class.getName());
	
	private static String CN = SQLError.class.getName();
	
	private String SQLClass;
	private String SQLSubClass;
	private String message;
	
	public String getMessage() {
		return this.message;
	}
	
	public String getSQLClass() {
		return this.SQLClass;
	}
	
	public String getSQLSubClass() {
		return this.SQLSubClass;
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		// not used
	}
	
	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
		final String METHOD = "readObject";
		log.entering(CN, METHOD);
		log.fine ("Reading SQL error");
		
		// The order of these reads must match the order in which the strings appear in the stream.
		SQLClass = reader.readString();
		SQLSubClass =  reader.readString();
		message = reader.readString();
		log.exiting(CN, METHOD);
	}
	
	public int getType() {
		return 403;
	}
	
	public int getVersion() {
		return 0;
	}

}
