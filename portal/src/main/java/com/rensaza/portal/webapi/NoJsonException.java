package com.rensaza.portal.webapi;

/**
 * A request body that is not a JSON object.
 */
public class NoJsonException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoJsonException(Exception cause) {
		super(cause);
	}
}
