/*
 * Declares native diff and sync calls that take database and file paths as strings.
 */
package com.cytevel.sync;

public class Sync {

	 public static native int diff(String database, String feedFile, int changeLog);

	 public static native boolean sync(String received, String database);
	}
