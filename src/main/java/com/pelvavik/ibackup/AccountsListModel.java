package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.AccountData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * List model for the accounts list. Rows arrive in steps from a LoaderAccounts thread through
 * addAccount and addAccounts, and a null passed to addAccount marks the end of a load.
 */
public class AccountsListModel implements ListModel, PropertyChangeListener, NotificationSource {

	/*
	 * constants
	 */
	
	public static String NOTIFICATION_SOURCE_ID = "AccountsListModel";
	
	/*
	 * members
	 */

	protected List<AccountData> accounts;
	protected List<ListDataListener> listeners;
	
	// external filters 
	protected int clientIdentifier;
	protected String groupIdentifier;
	protected String groupDescription;
	protected String nameFilter;

	// background thread loading the accounts
	protected LoaderAccounts loader;
	
	public AccountsListModel() {

		accounts = new ArrayList<AccountData>();
		listeners = new ArrayList<ListDataListener>(); 
		
		// catch selection events for filter changes
		NotificationCenter.getInstance().addPropertyChangeListener(NotificationCenter.accountsListContentFilter, this);
		
		NotificationCenter.getInstance().addPropertyChangeListener(NotificationCenter.currentClientIdentifier, this); 
		
		loader = null;
	}

	@Override
	public String getNotificationSourceId() {
		
		return NOTIFICATION_SOURCE_ID;
	}
	
    public int getSize() {

    	// The list is replaced on every reload and client change, but the null guard keeps the
    	// size at 0 rather than throwing.
    	return  accounts!=null ? accounts.size() : 0; 
    }
    
    /**
     * Returns the name shown for the row, or null for an index past the end.
     */
    public Object getElementAt(int index) {

    	Object ret = null;
    	AccountData accountData = getAccountDataAt(index);
    	if (accountData != null)
    		ret = accountData.getName();
    	
    	return ret;
    }
	
    /**
     * Callers must pass a non-negative index; an index at or beyond the size yields null.
     */
    public AccountData getAccountDataAt(int index) {
    	
    	AccountData ret = null;
    	if (accounts != null)
    		if (index < accounts.size())
        		ret = accounts.get(index);
    		
    	return ret;
    }
    
    public void addListDataListener (ListDataListener l) {

    	listeners.add(l);
    }

    public void removeListDataListener(ListDataListener l) {
    	
    	listeners.remove(l);
    }

	/**
	 * A content filter change copies all four filter values and reloads. A client change stops
	 * the running load, clears the group, name filter and description and empties the list
	 * without loading.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		
		Log.debug("AccountsListModel.propertyChange(" + evt.getPropertyName() + ")...");
		if (evt.getPropertyName().equals(NotificationCenter.accountsListContentFilter)) {			
			
			Log.debug("AccountListModel loading content following a content filter change...");
			
			// start loading new data
			AccountsListContentFilter filter = (AccountsListContentFilter) evt.getNewValue();
			
			// download data using the filter
			clientIdentifier = filter.getClientIdentifier();
			groupIdentifier = filter.getGroupIdentifier();
			nameFilter = filter.getNameFilter();
			groupDescription = filter.getGroupDescription();

			// load data
			reloadData();
		}
		else if (evt.getPropertyName().equals(NotificationCenter.currentClientIdentifier)) {
			
			Log.debug("AccountListModel clearing out accounts list following change of client identifier...");
			
			// stop loading the previous client's accounts
			stopLoading();

			// remove previous content, if any			
			clientIdentifier = (Integer) evt.getNewValue();			
			
			groupIdentifier = null;
			nameFilter = null;
			groupDescription = null;
			
			accounts = new ArrayList<AccountData>();
			notifyListeners(ListDataEvent.CONTENTS_CHANGED, 0, 0);
			
			// update info pane
			notifyInfoPane();
		}
	}

	/**
	 * Sends the info panel the first row's account, or account -1 with the current client when the
	 * list is empty, so the panel always follows the top row.
	 */
	protected void notifyInfoPane() {
		
		// notify info panel to load data for the first element of the list					
		int accountIdentifier = -1;
		int accountClientIdentifier = clientIdentifier;
		AccountData accountData = getAccountDataAt(0);	
		if (accountData != null) {
			accountIdentifier = accountData.getIdentifier();
			accountClientIdentifier = accountData.getClientIdentifier();
		}							
		
		// trigger data filter for info panel
		AccountInfoPanelFilter infoFilter = new AccountInfoPanelFilter();
		infoFilter.setAccountIdentifier(accountIdentifier);
		infoFilter.setClientIdentifier(accountClientIdentifier);
		String prop = NotificationCenter.accountInfoPanelFilter;
		NotificationCenter.getInstance().firePropertyChange(this, prop, null, infoFilter);
	}

	/**
	 * Interrupts the loading in progress, if any, and releases its busy state, so an abandoned
	 * load does not leave the flag set.
	 */
	protected void stopLoading() {
		
		if (loader != null) {	
			
			loader.interrupt();		
			Session.getInstance().setApplicationBusy(false, null); 
			loader = null;
		}
	}

	/**
	 * Only one loader runs at a time: the previous one is stopped before a new busy period starts.
	 */
	public void reloadData () {
		
		// interrupt loading in progress if any
		stopLoading();
		
		// mark start of long operation
		Session.getInstance().setApplicationBusy(true, "refreshing data"); 

		NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.updateStatusMessage, null, "Loading data...");
	
		// remove previous content, if any			
		accounts = new ArrayList<AccountData>();
		notifyListeners(ListDataEvent.CONTENTS_CHANGED, 0, 0);
				
		// start separate thread to load new data
		loader = new LoaderAccounts(clientIdentifier, groupIdentifier, nameFilter, this);
		loader.start(); 			
	}
	
	/**
	 * Each listener gets its own event with this model as source. Every event type, INTERVAL_ADDED
	 * included, is delivered through contentsChanged.
	 */
	protected  void notifyListeners(int eventType, int min, int max) {
		
    	Iterator<ListDataListener> iter = listeners.listIterator();
    	while(iter.hasNext())
    	{
    		ListDataListener l = iter.next();
    		ListDataEvent evt = new ListDataEvent (this, eventType, min, max); 
    		l.contentsChanged(evt);
    	}
	}

	public int getClientIdentifier() {
		
		return clientIdentifier;
	}

	/**
	 * A non-null account appends one row. Null ends the load: the busy flag is cleared,
	 * loading-completed and the record count are fired, and the info pane is refreshed. Errors are
	 * logged and shown in a dialog, not rethrown.
	 */
	public void addAccount(AccountData account) {
		
		try {
			
			if (accounts == null)
				accounts = new ArrayList<AccountData>();
			
			if (account != null) {
				
				// With 3 rows before the add, the event carries min 3 and max 3.
				int min = accounts.size();
				accounts.add(account);
				int max = accounts.size()-1;
				notifyListeners(ListDataEvent.INTERVAL_ADDED, min, max);
			}
			else {											
				
				//mark end of long operation
				Session.getInstance().setApplicationBusy(false, null);			
								
				// inform status bar the loading of data is completed
				String msg = Format.statusBarMessageRecordCount(clientIdentifier, groupDescription, accounts.size()); 
				NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.accountsLoadingCompleted, null, null);
				NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.updateStatusMessage, null, msg);
				
				// notify info pane
				notifyInfoPane();
			}
		}			
		catch (Exception ex) {
			
			UIToolKit.showErrorDialog("Ooops, an error has occurred, please contact support@vendor.example quoting errcode 6529.");
			Log.debug(ex.getMessage());
		}
	}

	/**
	 * Appends a whole batch with one event. A null batch is ignored and does not end the load.
	 */
	public void addAccounts(List<AccountData> chunks) {

		if (accounts == null)
			accounts = new ArrayList<AccountData>();
		
		if (chunks != null) {
			
			int min = accounts.size();
			accounts.addAll(chunks);
			int max = accounts.size()-1;				
			notifyListeners(ListDataEvent.INTERVAL_ADDED, min, max);
		}
	}

	/**
	 * Returns the first account whose name equals itemName, or null when none matches or itemName
	 * is null.
	 */
	public AccountData getAccountDataByName(String itemName) {

		AccountData ret = null;
		if (itemName != null) {
			
			if (accounts != null) {

				// iterate looking for the selected item by its name
				Iterator<AccountData> iter = accounts.listIterator();
				while(iter.hasNext()) {
					
					AccountData account = iter.next();
					if (itemName.equals(account.getName())) {
						
						ret = account;
						break;
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Returns the index of the first matching name, and 0 when the name is null or absent, so the
	 * first row is the default.
	 */
	public int getAccountDataIndexByName(String itemName) {

		int ret = 0, i = 0;
		if (itemName != null) {
			
			if (accounts != null) {

				// iterate looking for the selected item by its name
				Iterator<AccountData> iter = accounts.listIterator();
				while(iter.hasNext()) {
					
					AccountData account = iter.next();
					if (itemName.equals(account.getName())) {
						
						ret = i;
						break;
					}
					i++;
				}
			}
		}
		
		return ret;
	}
}
