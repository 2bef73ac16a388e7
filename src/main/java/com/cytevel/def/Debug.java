package com.cytevel.def;

/**
 * Class, used only for debugging application.
 */
public final class Debug {
	/**
	 * Prohibits to create object of this class.
	 */
	private Debug() {
		
	}
	/**
	 * Flag indicates if debug mode are enables.
	 */
	public static final boolean ENABLED = false;
}
