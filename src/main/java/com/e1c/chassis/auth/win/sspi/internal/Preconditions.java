/*
 * Static guards that throw IllegalArgumentException for a bad argument, or IllegalStateException
 * for a bad state, with the caller's message.
 */
package com.e1c.chassis.auth.win.sspi.internal;

/** Argument and state checks. */
public final class Preconditions {

	private Preconditions() {
	}

	public static void checkArgument(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void checkState(boolean expression, String message) {
		if (!expression) {
			throw new IllegalStateException(message);
		}
	}
}
