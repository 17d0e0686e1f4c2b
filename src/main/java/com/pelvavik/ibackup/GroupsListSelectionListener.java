package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.GroupData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This listener listens to selection of items in a list component, for the management of groups.
 * It is aware of two different events:
 * 1 - Selection of an item on a list box.
 * 2 - The notification that the driver has completed fetching the collection of groups, to set the list inital state.
 */
public class GroupsListSelectionListener implements ListSelectionListener, PropertyChangeListener, NotificationSource {

    // the identifier of the notification source.
    public static String NOTIFICATION_SOURCE_ID = "GroupsListSelectionListener";
    
    // the components being attended by this listener
    protected JList list;
    
    /**
     * Constructor.
     * @param list The list component attended by this listener.
     * @throws Exception
     */
    public GroupsListSelectionListener (JList list) throws Exception  {
        this.list = list;
        // The listener stays registered until the owning wrapper's release removes it.
        NotificationCenter.getInstance().addPropertyChangeListener(NotificationCenter.groupLoadingCompleted,this);
    }
    
    /**
     * Gets the elements identifier of the notification source.
     * @see com.pelvavik.ibackup.NotificationSource#getNotificationSourceId()
     */
    public String getNotificationSourceId () {
        return NOTIFICATION_SOURCE_ID;
    }
    
    /**
     * Gets the event related to notify the application that an item in the list was selected.
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged (ListSelectionEvent e) {
        
        Log.debug("GroupsListSelectionListener.valueChanged()...");
        
        try {
            // The selection is read from the list that raised the event, not from the field.
            JList list = (JList)e.getSource();
            // Intermediate events during a drag are skipped, so only the settled selection is
            // announced.
            if (!e.getValueIsAdjusting()) {
                int index = list.getSelectedIndex();
                // -1 means nothing is selected, for example after the model is emptied.
                if (index != -1) {
                    this.notifyGroupSelection(index);
                }
            }
        }
        catch (Exception ex) {
            String msg = "An error prevented fetching the selection data. " + ex.getMessage();
            // Failures are shown to the user in a dialog instead of being rethrown to Swing.
            JOptionPane.showMessageDialog(null,msg,"iBackup",JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * Notifies through the application notification center the identifier of the group selected.
     * @param index The selection index.
     */
    protected void notifyGroupSelection (int index) {
        // get the model for the list (should have been initialized by now)
        GroupsListModel model = (GroupsListModel)list.getModel();
        // The cast throws ClassCastException if the list has a model other than GroupsListModel.
        if (model != null) {
                GroupData groupData = model.getGroupDataAt(index);
                if (groupData != null) {
                    CurrentGroupIdentifierNotificationItem item = new CurrentGroupIdentifierNotificationItem ();
                    item.setClientIdentifier(groupData.getClientIdentifier());
                    item.setGroupIdentifier(groupData.getIdentifier());
                    item.setGroupDescription(groupData.getDescription());
                    
                    // The notification fires before the Session updates below.
                    NotificationCenter.getInstance().firePropertyChange(this,NotificationCenter.currentGroupIdentifier,null,item);
                    // update the clipboard so other components are aware of the changes.
                    Session.getInstance().setClipboardSelection(groupData);
                    Session.getInstance().getSelectedEntities().setGroup(groupData);
                    // Choosing a group resets the account and field selection.
                    Session.getInstance().getSelectedEntities().setAccount(null);
                    Session.getInstance().getSelectedEntities().setField(null);
                }
            }
    }
    
    /**
     * Attends the event raised when the Loader components have completed fetching the collection of groups.
     * This event is required to set the initial state of the selection of items in the view, that is, the first item.
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange (PropertyChangeEvent evt) {
        Log.debug("GroupsListSelectionListener.propertyChange(" + evt.getPropertyName() + ")...");
        // Only groupLoadingCompleted is handled; other property names are ignored.
        if (NotificationCenter.groupLoadingCompleted.equals(evt.getPropertyName())) {
            GroupLoadingCompletedNotificationItem notificationItem = (GroupLoadingCompletedNotificationItem)evt.getNewValue();
            // Only completions for Globals.clientIdentifierAccounts are handled. The return when
            // index 0 is already selected prevents a second selection event. JList ignores
            // setSelectedIndex(0) on an empty model.
            if (notificationItem != null) {
                // is message for me?
                if (notificationItem.getClientIdentifier() == Globals.clientIdentifierAccounts) {
                    // handle ...
                    if (list!=null) {
                        // do nothing if the selected index is already the first item
                        if (list.getSelectedIndex()==0)
                            return;
                        // set the selected index for the first time
                        list.setSelectedIndex(0);
                    }
                }
            }
        }
    }
}
