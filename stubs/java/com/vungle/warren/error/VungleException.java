// Stand-in for the Vungle SDK: com.vungle.warren.error.VungleException.
package com.vungle.warren.error;

public class VungleException extends Exception {
	public static final int NO_SERVE = 1;

	public VungleException(int code) {
		super("Vungle error " + code);
	}
}
