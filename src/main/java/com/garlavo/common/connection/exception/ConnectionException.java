/*
 * A checked exception with no state of its own; its three constructors pass a message, a cause, or
 * both straight to Exception.
 */
package com.garlavo.common.connection.exception;

public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
