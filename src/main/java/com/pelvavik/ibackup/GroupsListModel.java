package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.GroupData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * This class is a model for list controls.
 * It is used to manage the collection of groups that the Ios driver reports.
 */
public class GroupsListModel implements ListModel, NotificationSource {
	
    /**
     * Every instance reports the same identifier, whatever client it loads groups for.
     */
    protected static String NOTIFICATION_SOURCE_ID = "GroupsListModel";
    
    /**
     * Null only until reloadData runs in the constructor. addGroup and addGroups throw while it is
     * null, and the readers treat null as empty.
     */
    protected List<GroupData> records;
    
    protected List<ListDataListener> listeners = new ArrayList<ListDataListener>();
    
    protected int clientIdentifier;
    
    /**
     * Constructor.
     * @param clientIdentifier Identifies the client the groups are loaded for.
     */
    public GroupsListModel (int clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
        // Loading starts as soon as the model is built. The loader reports back through addGroups
        // and addGroup on this instance.
        this.reloadData();
    }
    
    /**
     * Gets the elements identifier of the notification source.
     * @see com.pelvavik.ibackup.NotificationSource#getNotificationSourceId()
     */
    public String getNotificationSourceId () {
        return NOTIFICATION_SOURCE_ID;
    }
    
    /**
     * Gets the size of the list of groups.
     * @see javax.swing.ListModel#getSize()
     */
    public int getSize() {
        return records != null ? records.size() : 0;
    }
    
    /**
     * Gets the description of the element at the specified index.
     * @see javax.swing.ListModel#getElementAt(int)
     */
    public Object getElementAt(int index) {
        String ret = null;
        try {
            GroupData group = this.getGroupDataAt(index);
            if (group != null) {
                ret = group.getDescription();
            }
        }
        catch (Exception ex) {
            // Any failure is logged and the cell gets null instead of an exception reaching Swing.
            Log.debug(ex.getMessage()); 
        }
        return ret;
    }
    
    /**
     * Gets the GroupData object that corresponds to the element at
     * the specified index.
     * @param index The index.
     * @return the GroupData object that corresponds to the element at the specified index.
     */
    public GroupData getGroupDataAt (int index) {
        GroupData ret = null;
        // An index at or past the end gives null instead of throwing.
        if (records != null && index < records.size()) {
            ret = records.get(index);
        }
        return ret;
    }
    
    /**
     * Adds a listener.
     * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
     */
    public void addListDataListener(ListDataListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Removes a listener.
     * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
     */
    public void removeListDataListener(ListDataListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Notify the list-based components listening to this model that sth has happened.
     */
    protected void notifyListeners (int min, int max) {
        Iterator<ListDataListener> it = listeners.iterator();
        while (it.hasNext()) {
            ListDataListener listener = it.next();
            // Each listener gets its own event, with this model as the event's source.
            ListDataEvent evt = new ListDataEvent(this,ListDataEvent.CONTENTS_CHANGED,min,max);
            listener.contentsChanged(evt);
        }
    }
    
    /**
     * request the application logic to refresh the group list content.
     */
    private void reloadData () {
        // Only addGroup(null) clears this busy flag, so every load must end with a null group.
        Session.getInstance().setApplicationBusy(true,"refreshing data");
        
        // notify the UI to disable related editor panel
        NotificationCenter.getInstance().firePropertyChange(this,NotificationCenter.loadingData,null,this.clientIdentifier);
        
        // The old records are dropped and listeners are told before the loader starts, so the list
        // shows empty while loading.
        this.records = new ArrayList<GroupData>();
        this.notifyListeners(0,0);
        // now refresh
        LoaderGroups loader = new LoaderGroups(this.clientIdentifier,this);
        loader.start();
    }
    
    /**
     * Adds a list of elements to the backing list.
     * @param groups The list of elements to add.
     * @throws Exception
     */
    public void addGroups (List<GroupData> groups) throws Exception {
        if (records == null)
            throw new Exception("Invalid member records in GroupsListModel.");
        if (groups != null) {
            // With 5 existing records and 3 new groups, the interval sent is 5..7. An empty list
            // still notifies, with max one below min.
            int minInterval = records.size();
            int maxInterval = minInterval + groups.size() - 1;
            
            this.records.addAll(groups);
            this.notifyListeners(minInterval,maxInterval);
        }
    }
    
    /**
     * Adds an element to the backing list. A null element marks the end of loading.
     * @param group The element to add, or null when loading has completed.
     * @throws Exception
     */
    public void addGroup (GroupData group) throws Exception {
        if (records == null)
            throw new Exception("Invalid member records in GroupsListModel.");
        if (group != null) {
            // With 5 existing records, the interval sent is 5..5.
            int minInterval = records.size();
            int maxInterval = minInterval;
            this.records.add(group);
            this.notifyListeners(minInterval,maxInterval);
        }
        else {
            // flag the application as not busy
            Session.getInstance().setApplicationBusy(false,null);
            // notify the loading completed
            GroupLoadingCompletedNotificationItem notificationItem = new GroupLoadingCompletedNotificationItem ();
            notificationItem.setClientIdentifier(this.clientIdentifier);
            Log.debug("GROUPSLISTMODELxACCOUNTS FIRING PROP GROUPLOADINGCOMPLETED...");
            // GroupsListSelectionListener reacts to this by selecting the first row.
            NotificationCenter.getInstance().firePropertyChange(this,NotificationCenter.groupLoadingCompleted,null,notificationItem);
            // notify the components using this model
            int minInterval = records.size();
            // Min and max are both set to the final size, so a single index is sent.
            int maxInterval = minInterval;
            this.notifyListeners(minInterval,maxInterval);
        }
    }
    
}
