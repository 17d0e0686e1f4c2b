package com.pelvavik.ibackup;

/**
 * Global logging switches; console and file logging both start disabled.
 */
public class CompilationFlags {

	// log to console
	public static boolean logToConsole = false;
	
	// log to file
	public static boolean logToFile = false;
}
