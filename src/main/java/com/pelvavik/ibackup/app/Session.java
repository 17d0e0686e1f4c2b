package com.pelvavik.ibackup.app;

import com.pelvavik.ibackup.EntitiesSelection;
import com.pelvavik.ibackup.NotificationCenter;
import com.pelvavik.ibackup.NotificationSource;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.GroupData;

/**
 *
 * Holds the state of the current application session.
 *
 */
public class Session implements NotificationSource {

    public static String NOTIFICATION_SOURCE_ID = "Session";
    protected static Session instance = null;
    protected String pin = null;
    protected boolean hideData = false;
    protected int clientIdentifier = 0;
    protected String clipboardData = null;
    protected String currentApplicationOperation = null;
    protected EntitiesSelection selectedEntities = new EntitiesSelection();

    /**
     * There can be only one instance of this class in this process.
     *
     */
    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }

        return instance;
    }

    /**
     * Standard singleton pattern, use getInstance() to obtain the session.
     */
    protected Session() {

    }

    @Override
    public String getNotificationSourceId() {
        return NOTIFICATION_SOURCE_ID;
    }

    /**
     * Mid term memory ( i.e. only for this running session) password.
     */
    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /*
     * Holds the currently selected client form.
     *
     */
    public int getClientIdentifier() {
        return clientIdentifier;
    }

    public void setClientIdentifier(int clientIdentifier) {
        int oldValue = this.clientIdentifier;
        this.clientIdentifier = clientIdentifier;
        if (oldValue != this.clientIdentifier) {
            String prop = NotificationCenter.currentClientIdentifier;
            NotificationCenter.getInstance().firePropertyChange(this, prop, oldValue, this.clientIdentifier);
        }
    }

    /**
     * Sets the currently selected client.
     */
    public void setClientIdentifier(int clientIdentifier, boolean notify) {

        int oldValue = this.clientIdentifier;

        this.clientIdentifier = clientIdentifier;

        if (notify) {
            String prop = NotificationCenter.currentClientIdentifier;
            NotificationCenter.getInstance().firePropertyChange(this, prop, oldValue, this.clientIdentifier);
        }
    }

    /**
     * Defines the current text on the application's central clipboard.
     */
    public void setClipboardData(String value) {
        clipboardData = value;
    }

    /**
     * Retrieves the value that is supposed to be in the application's
     * subclipboard.
     */
    public String getClipboardData() {
        return clipboardData;
    }

    /**
     * Stores the clipboard representation of the selected group.
     */
    public void setClipboardSelection(GroupData group) {

        if (group != null) {
            this.clipboardData = group.getClipboardRepresentation();
        }
    }

    /**
     * Stores the clipboard representation of the selected account.
     */
    public void setClipboardSelection(AccountData account, boolean hideData) {
        if (account != null) {
            this.clipboardData = account.getClipboardRepresentation(hideData);
        }
    }

    /**
     *
     * Returns true while an application operation is in progress.
     *
     */
    public boolean isApplicationBusy() {
        boolean ret = false;
        if (this.currentApplicationOperation != null) {
            ret = true;
        }
        return ret;
    }

    /**
     *
     * Returns the description of the operation in progress, or null.
     *
     */
    public String getApplicationBusyOperationDescription() {
        return this.currentApplicationOperation;
    }

    /**
     *
     * Marks the application as busy with the given operation, or as idle.
     *
     */
    public synchronized void setApplicationBusy(boolean busy, String description) {
        if (busy == true) {
            this.currentApplicationOperation = (description != null ? description : "Refreshing data.");
        } else {
            this.currentApplicationOperation = null;
        }
    }

    public EntitiesSelection getSelectedEntities() {
        return this.selectedEntities;
    }
}
