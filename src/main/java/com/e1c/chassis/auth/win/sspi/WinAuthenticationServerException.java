package com.e1c.chassis.auth.win.sspi;

/**
 * Occurs exclusively on authentication process on server side (internal JAuth error)
 *
 */
public class WinAuthenticationServerException extends RuntimeException {

	public WinAuthenticationServerException(String message) {
		super(message.replaceAll("\n", "").replaceAll("\r", ""));// keep error text on a single line
	}
	
	/**
	 * Unlike the single-argument form, this one keeps line breaks in the message.
	 */
	public WinAuthenticationServerException(String message, Throwable cause) {
		super(message, cause);
	}

}
