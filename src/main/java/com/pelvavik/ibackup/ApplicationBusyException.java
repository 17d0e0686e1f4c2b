/*
 * Checked exception that carries only a message, handed to the Exception constructor.
 */
package com.pelvavik.ibackup;

public class ApplicationBusyException extends Exception {

	public ApplicationBusyException(String msg) {
		
		super(msg);
	}
	
}
