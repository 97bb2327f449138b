/*
 * A checked exception with no fields of its own; DOMParser and JSONParser wrap parse failures in
 * it, keeping the cause.
 */
package com.garlavo.common.parser.exception;

public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
