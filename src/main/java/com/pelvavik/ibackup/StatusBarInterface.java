/*
 * Contract for a status bar showing a message text and an address text.
 */
package com.pelvavik.ibackup;

public interface StatusBarInterface {

    public void setMessage( String str );

    public void setIPAddress( String str );
}
