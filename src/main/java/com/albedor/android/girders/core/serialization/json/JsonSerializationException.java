package com.albedor.android.girders.core.serialization.json;

import com.albedor.android.girders.core.serialization.SerializationException;

/**
 * Thrown when data cannot be serialized into or deserialized from JSON.
 */
public class JsonSerializationException extends SerializationException {

    private static final long serialVersionUID = 1L;

    public JsonSerializationException(String message) {
        super(message);
    }

    public JsonSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
