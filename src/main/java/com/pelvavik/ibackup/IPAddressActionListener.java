package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Application;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the action the user does on the menu item "IP Address".
 */
public class IPAddressActionListener implements ActionListener, NotificationSource {

    // the identifier of the notification source.
    public static String NOTIFICATION_SOURCE_ID = "IPAddressActionListener";
    
    /**
     * Gets an event and notifies the application of the current IP address.
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed (ActionEvent e) {
        // call the application to retrieve the string to display in the UI;
        String ip = Application.getInstance().getIPAddress();
        // notify the application wrapper
        NotificationCenter.getInstance().firePropertyChange(this,NotificationCenter.updateIpAddress,null,ip);
    }
    
    /**
     * Gets the elements identifier of the notification source.
     * @see com.pelvavik.ibackup.NotificationSource#getNotificationSourceId()
     */
    public String getNotificationSourceId () {
        // The menu action fires updateIpAddress with null as the old value and the address string
        // from Application as the new value.
        return NOTIFICATION_SOURCE_ID;
    }
}
