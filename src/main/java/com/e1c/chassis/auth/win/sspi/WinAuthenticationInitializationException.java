package com.e1c.chassis.auth.win.sspi;

/**
 * Occurs on error of SSPI (not supported by host) or native library getting failure.
 */
public class WinAuthenticationInitializationException extends RuntimeException {

	/**
	 * Unchecked, so callers of initialize() are not forced to catch it.
	 */
	public WinAuthenticationInitializationException(String message) {
		super(message);
	}

	public WinAuthenticationInitializationException(String message, Throwable cause) {
		super(message, cause);
	}

}
