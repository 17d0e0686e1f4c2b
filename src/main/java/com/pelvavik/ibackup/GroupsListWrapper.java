package com.pelvavik.ibackup;

import java.awt.Font;

import javax.swing.JComponent;

/**
 * Wraps a list UI component (either JList or SourceList) implementation for use on the selection menu for users and passwords.
 * This class is an abstract class and intended to be created only thru its "factory"-style static method.
 */
public abstract class GroupsListWrapper {

    // the platform identifier.
    protected String platform;
    
    // the identifier of the client name.
    // defaults is Globals.clientIdentifierAccounts but might be Globals.clientIdentifierDataTap.
    protected int clientIdentifier;
    
    // the normal font for the tree.
    protected Font normalFont;
    
    /**
     * 12 point on macOS and 11 point on Windows. normalFont is always 13 point.
     */
    protected Font smallNormalFont;
    
    /**
     * Creates the logic for the group selection boilerplate.
     * Factory style static method. Works differently than the typical abstract factory method patterns, it creates the objects itself, not the client.
     * @param clientIdentifier The name of the client application that will utilize the Group list models.
     * @throws Exception
     */
    public static GroupsListWrapper createWrapper (String platform, int clientIdentifier) throws Exception {
        // Any client identifier other than the two below gives null, so callers must check the
        // result.
        GroupsListWrapper ret = null;
        if (Globals.clientIdentifierAccounts == clientIdentifier) {
            ret = new GroupsListWrapperAccounts (platform,clientIdentifier);
        }
        else if (Globals.clientIdentifierDataTap == clientIdentifier) {
            ret = new GroupsListWrapperDataTap (platform,clientIdentifier);
        }
        return ret;
    }
    
    /**
     * Constructor.
     * @param clientIdentifier Identifies the client name.
     * @param platform Identifies the current platform, macOS, Windows, etc.
     * @throws Exception
     */
    protected GroupsListWrapper (String platform, int clientIdentifier) throws Exception {
        this.clientIdentifier = clientIdentifier;
        this.platform = platform;
        // Subclass init code reads both fonts, so they are set here before the subclass
        // constructor body runs.
        this.normalFont = new Font("sans-serif",Font.PLAIN,13);
        // Platform names are matched case-insensitively. Any other value, including null, makes
        // construction fail.
        if (Globals.MACOS.equalsIgnoreCase(platform)) {
            this.smallNormalFont = new Font("sans-serif",Font.PLAIN,12);
        }
        else if (Globals.WINDOWS.equalsIgnoreCase(platform)) {
            this.smallNormalFont = new Font("sans-serif",Font.PLAIN,11);
        }
        else {
             throw new Exception("Invalid platform.");
        }
    }
    
    /**
     * Gets the component to be inserted in some visual place.
     * @return the component to be inserted in some visual place.
     */
    public abstract JComponent getComponent ();
    
    /**
     * This method should be called after the object is not going to be in use.
     * Calls to this method allow the object to detach itself from notification center and release other resources.
     * After this method has been called, it's forbidden for clients to keep using the object.
     */
    public abstract void release();
    
    /**
     * Gets the selected group identifier the wrapper is holding.
     * Abstract method. This method should be implemented by concrete subclasses.
     * @return the selected group identifier the wrapper is holding.
     */
    public abstract String getSelectedGroupIdentifier();
}
