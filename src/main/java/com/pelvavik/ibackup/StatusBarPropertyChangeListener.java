/*
 * Forwards NotificationCenter events to a status bar. On construction it registers itself for IP
 * address and status message updates. propertyChange then casts each event's new value to String
 * and passes it to setIPAddress or setMessage.
 */
package com.pelvavik.ibackup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class StatusBarPropertyChangeListener implements PropertyChangeListener {

    protected StatusBarInterface statusBar;

    public StatusBarPropertyChangeListener( StatusBarInterface statusBar ) {
        this.statusBar = statusBar;

        // register this object as a listener to IP address and status message notifications.
        NotificationCenter.getInstance().addPropertyChangeListener( NotificationCenter.updateIpAddress, this );
        NotificationCenter.getInstance().addPropertyChangeListener( NotificationCenter.updateStatusMessage, this );
    }

    public void propertyChange( PropertyChangeEvent evt ) {

        // With a null status bar, every event is ignored.
        if ( statusBar != null ) {

            if ( NotificationCenter.updateIpAddress.equals( evt.getPropertyName() ) ) {

                // A non-String value posted under this name fails the cast with
                // ClassCastException. Events with any other property name fall through unhandled.
                String ipAddress = ( String ) evt.getNewValue();
                statusBar.setIPAddress( ipAddress );

            } else if ( NotificationCenter.updateStatusMessage.equals( evt.getPropertyName() ) ) {

                String msg = ( String ) evt.getNewValue();
                statusBar.setMessage( msg );

            }
        }
    }
}
