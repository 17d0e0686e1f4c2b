package com.pelvavik.platform;

import com.pelvavik.ibackup.Globals;

/**
 * The platform the application runs on, as one of the names in Globals: "MACOS" on macOS and
 * "WINDOWS" on every other system, which all run the plain Swing interface.
 */
public class Platform {

	public static String PLATFORM = System.getProperty("os.name", "").startsWith("Mac") ? Globals.MACOS : Globals.WINDOWS;
}
