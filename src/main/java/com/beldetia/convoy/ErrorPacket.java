package com.beldetia.convoy;

/**
 * A packet containing the exception itself as data.
 * 
 * 
 */
public class ErrorPacket extends DefaultPacket<Exception> {

    /**
     * Creates an errorPacket containing the exception.
     * 
     * @param exception The exception to be packaged
     */
    public ErrorPacket(Exception exception) {
        // The type is the exception's runtime class, so a port typed Exception accepts the packet
        // by assignability.
        super(exception, (Class<Exception>) exception.getClass());

    }

    /**
     * Returns the exception before it was packaged.
     * 
     * @return The exception which occurred and which was contained in the packet
     */
    public Exception getException() {
        return getData();
    }
}
