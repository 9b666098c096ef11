/*
 * Checked failure thrown while the pool's services start, carrying the underlying cause.
 */
package org.lordelio.server.model.exception;

/**
 * A service failed to start.
 */
public class WsInitException extends Exception {
    private static final long serialVersionUID = 1L;

    public WsInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
