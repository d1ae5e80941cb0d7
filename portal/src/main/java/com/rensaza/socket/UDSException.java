package com.rensaza.socket;

/**
 * A failed step on the backend's Unix domain socket.
 */
public class UDSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UDSException(String message, Throwable cause) {
		super(message, cause);
	}
}
