package com.mapengine.core.error;

/** The engine's checked exception: a map operation that could not be carried out. */
public class LoadException extends Exception {

    /**
     * Exceptions are Serializable. A fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }

    public static LoadException create(String message) {
        return new LoadException(message);
    }

    /** Wraps any failure, keeping a LoadException as it is. */
    public static LoadException wrap(Throwable cause) {
        if (cause instanceof LoadException) {
            // Returned as it is, so a LoadException is never wrapped twice.
            return (LoadException) cause;
        }
        // The message is the cause's toString, or "null" when cause is null.
        return new LoadException(String.valueOf(cause), cause);
    }
}
