/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.pelvavik.ibackup;

public class StartServerException extends Exception {

    public StartServerException( String message ) {
        super( message );
    }
}
