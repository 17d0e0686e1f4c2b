package com.pelvavik.ibackup;

import com.pelvavik.ibackup.entities.GroupData;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Wraps the components used to manage the list of groups for the users and password client application.
 * For this kind of implementation, a JList component is used.
 */
public class GroupsListWrapperAccounts extends GroupsListWrapper {
    
    // list controls for iBackup 2 clients
    protected JList groupsList;
    
    // the scroller for the groups list.
    protected JScrollPane groupsListScroller;
    
    // the selection listener that is attending the list actions.
    protected GroupsListSelectionListener selectionListener;
    
    // the model for the list.
    protected GroupsListModel model;
    
    /**
     * Constructor.
     * @param platform Identifies the current platform, macOS, Windows, etc.
     * @param clientIdentifier Identifies the client name.
     * @throws Exception
     */
    public GroupsListWrapperAccounts (String platform, int clientIdentifier) throws Exception {
        super(platform,clientIdentifier);
        // super must run first, because init reads the fonts and clientIdentifier it sets.
        this.init();
    }
    
    /**
     * Gets the component to be inserted in some visual place.
     * @return the component to be inserted in some visual place.
     */
    public JComponent getComponent () {
        return this.groupsListScroller;
    }
    
    /**
     * This method should be called after the object is not going to be in use.
     * Calls to this method allow the object to detach itself from notification center and release other resources.
     * After this method has been called, it's forbidden for clients to keep using the object.
     */
    public void release() {
        // Only the notification center registration is removed. The list keeps its model and
        // selection listener.
        NotificationCenter.getInstance().removePropertyChangeListener(NotificationCenter.groupLoadingCompleted,this.selectionListener);
    }
    
    /**
     * Initializes the Swing components required to the groups list.
     * @throws Exception
     */
    protected void init() throws Exception {
        // list controls
        this.model = new GroupsListModel (this.clientIdentifier);
        // Building the model starts loading the groups at once.
        this.groupsList = new JList<>(model);
        this.groupsList.setCellRenderer(new GroupsListCellRenderer());
        this.groupsList.setVisibleRowCount(10);
        this.groupsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.groupsList.setLayoutOrientation(JList.VERTICAL);
        // This replaces the row count of 10 set above.
        this.groupsList.setVisibleRowCount(-1);
        // The listener registers itself with the notification center when it is built.
        this.selectionListener = new GroupsListSelectionListener (this.groupsList);
        this.groupsList.addListSelectionListener(selectionListener);
        
        // scroller for groups list
        this.groupsListScroller = new JScrollPane(groupsList);
        this.groupsListScroller.setPreferredSize(new Dimension (150,300));
        this.groupsListScroller.setMinimumSize(new Dimension(0,50));
        Color bk = new Color(214,221,229);
        
        this.groupsList.setBackground(bk);
        // borders
        if (platform.equalsIgnoreCase(Globals.MACOS)) {
            this.groupsList.setFont(smallNormalFont);
            this.groupsList.setBorder(BorderFactory.createEmptyBorder());
            this.groupsListScroller.setBorder(BorderFactory.createEmptyBorder());
        }
        else {
            this.groupsList.setFont(normalFont);
            this.groupsList.setBorder(BorderFactory.createEmptyBorder());
            this.groupsListScroller.setBorder(BorderFactory.createEmptyBorder());
        }
    }
    
    /**
     * Gets the selected group identifier the wrapper is holding.
     * @return the selected group identifier the wrapper is holding.
     */
    public String getSelectedGroupIdentifier() {
        String ret = null;
        if (this.groupsList != null && this.model != null) {
            int selectedIndex = this.groupsList.getSelectedIndex();
            // -1 means no selection. The upper bound guards against a selection left over from a
            // longer list.
            if (selectedIndex >= 0 && selectedIndex < this.model.getSize()) {
                GroupData group = this.model.getGroupDataAt(selectedIndex);
                if (group != null) {
                    ret = group.getIdentifier();
                }
            }
        }
        return ret;
    }
}
