/*
 * Checked exception for a failed sign-in step; it carries a message and, where there is one, the
 * failure beneath it.
 */
package com.rensaza.portal.webapi.entra;

/**
 * A failed sign-in step.
 */
public class AuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
