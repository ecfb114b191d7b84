package com.albedor.android.girders.core.serialization;

/**
 * Thrown when data cannot be serialized or deserialized.
 */
public class SerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
