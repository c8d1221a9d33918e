package com.belrevan.framework.io;

import com.belrevan.framework.io.exception.UnknownTypeException;

import java.util.logging.Logger;

/**
 * Used by JBaseObjectReader to create objects for reading data
 * from the ObjectWriter.
 * The generic types shared by all servers are created here; objects
 * unique to a particular server are created by subclasses through
 * createObject.
 */
public abstract class ObjectFactory {

	private static final Logger log = Logger.getLogger(ObjectFactory.class.getName());
	
	/**
     * This is used to create instances of JBaseSerializable
     * from the class id read from the JBaseObjectReader.
     * 
     * @param objectType int
     * @return JBaseSerializable
     * @throws UnknownTypeException
     */
    protected abstract JBaseSerializable createObject(int objectType) throws UnknownTypeException;

    /**
     * This is used to create instances of JBaseSerializable
     * from the class id read from the JBaseObjectReader for all of the
     * generic types defined.  Any other type is passed on to createObject.
     * @param objectType int - An object identifier
     * @return JBaseSerializable
     * @throws UnknownTypeException - if the type is unknown.
     */
    protected JBaseSerializable createGenericObjects(int objectType) throws UnknownTypeException {
        JBaseSerializable obj = null;
        switch (objectType) {
            case 1:
                log.finest("readObject: null");
                obj = null;
                break;
            case 102:
                log.finest("readObject: ErrorResponse");
                obj = new ErrorResponse();
                break;
            case 403:
                log.finest("readObject: SQLError");
                obj = new SQLError();
                break;

            case 503:
                log.finest("readObject: OKResponse");
                obj = new OKResponse();
                break;
            default:
                obj = this.createObject(objectType);
        }
        return obj;
    }

}
