/*
 * A checked exception that adds nothing to Exception; it extends Exception directly, not
 * ConnectionException, so callers must catch the two separately.
 */
package com.garlavo.common.connection.exception;

/** HTTP 404, or a reply that holds no data. */
public class NotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }
}
