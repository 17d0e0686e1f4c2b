package com.pelvavik.ibackup;

import com.explodingpixels.macwidgets.SourceList;
import com.pelvavik.ibackup.datatap.DataTapGroupsSelectionListener;
import com.pelvavik.ibackup.datatap.GroupSourceListItem;
import com.pelvavik.ibackup.datatap.GroupsListModelWrapper;

import javax.swing.JComponent;

/**
 * Wraps the components for the iBackup 3 client application (UI for DataTap full backup selector).
 */
public class GroupsListWrapperDataTap extends GroupsListWrapper {
    
    // the source list component.
    protected SourceList list;
    
    // the wrapper for the source list model.
    protected GroupsListModelWrapper modelWrapper;
    
    // the selection listener to listen to the action of list selection.
    protected DataTapGroupsSelectionListener selectionListener;
    
    /**
     * The platform and client identifier are checked by the super constructor before init runs.
     */
    public GroupsListWrapperDataTap (String platform, int clientIdentifier) throws Exception {
        super (platform,clientIdentifier);
        this.init();
    }
    
    /**
     * Gets the component to be inserted in some visual place.
     * @return the component to be inserted in some visual place.
     */
    public JComponent getComponent () {
        // The SourceList supplies its own Swing component. No scroller is added here.
        return this.list.getComponent();
    }
    
    /**
     * This method should be called after the object is not going to be in use.
     * Calls to this method allow the object to detach itself from notification center and release other resources.
     * After this method has been called, it's forbidden for clients to keep using the object.
     */
    public void release() {
        // After release, the selection listener no longer gets loading-completed notifications.
        NotificationCenter.getInstance().removePropertyChangeListener(NotificationCenter.groupLoadingCompleted,this.selectionListener);
    }
    
    /**
     * Initializes the components.
     * @throws Exception
     */
    protected void init() throws Exception {
        this.modelWrapper = new GroupsListModelWrapper (this.clientIdentifier);
        this.list = new SourceList(this.modelWrapper.getModel());
        this.selectionListener = new DataTapGroupsSelectionListener(this.list);
        this.list.addSourceListSelectionListener(selectionListener);
        // The loading-completed notification is fired only after the selection listener is
        // attached.
        this.modelWrapper.fireLoadingCompletedNotification();
    }
    
    public String getSelectedGroupIdentifier() {
        String ret = null;
        if (this.list != null) {
            // The cast assumes every item in the source list is a GroupSourceListItem. Null means
            // nothing is selected.
            GroupSourceListItem item = (GroupSourceListItem)this.list.getSelectedItem();
            if (item != null) {
                ret = item.getGroupIdentifier();
            }
        }
        return ret;
    }
}
