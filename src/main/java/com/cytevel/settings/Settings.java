/*
 * Exposes a static initialize hook taking a Context; its body does nothing.
 */
package com.cytevel.settings;

import android.content.Context;

public class Settings {

	public static void initialize(Context context) {
	}
}
