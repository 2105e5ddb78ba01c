/*
 * Null-safe emptiness test, true for null and for zero length.
 */
package com.e1c.chassis.auth.win.sspi.internal;

/** String helpers. */
public final class Strings {

	private Strings() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
