/*
 * Checked exception that Http get and post declare when a service cannot be set up; both
 * constructors pass straight to Exception.
 */
package com.albedor.android.girders.core.network.http.exception;

/**
 * Thrown when an http service cannot be initialized.
 */
public class ServiceInitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceInitializationException(String message) {
        super(message);
    }

    public ServiceInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
