package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.AccountData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps the session and info panel in step with the account selection, and reselects a requested
 * account after each load completes.
 */
class AccountsListSelectionListener implements ListSelectionListener, PropertyChangeListener, NotificationSource {

	/*
	 * constants
	 */
	
	public static String NOTIFICATION_SOURCE_ID = "AccountsListSelectionListener";	
	
	protected JList accountsList;
	
	// selection to be set after account list loads
	protected String flashSelection;
	
	public AccountsListSelectionListener(JList list) throws Exception {
		
		accountsList = list;		
		
		flashSelection = null;
		
		// catch selection events for account loading completion
		NotificationCenter.getInstance().addPropertyChangeListener(NotificationCenter.accountsLoadingCompleted, this);
		
		// catch selection events for account selection by name
		NotificationCenter.getInstance().addPropertyChangeListener(NotificationCenter.selectAccountByName, this);
	} 

	@Override
	public String getNotificationSourceId() {
		
		return NOTIFICATION_SOURCE_ID;
	}
	
	public void valueChanged(ListSelectionEvent e) {
		
		try {
			
			// get the selected item
			JList list = (JList) e.getSource();
			// Intermediate events fired while the selection is still changing are ignored, and
			// only the final one is handled.
			if (!e.getValueIsAdjusting()) {
				
				int index = list.getSelectedIndex();
				if (index != -1) {
				
					// get the account data selected
					AccountsListModel model = (AccountsListModel) list.getModel();
					if (model != null) {
						
						// get the account associated to the selection
						AccountData accountData = model.getAccountDataAt(index);
						if (accountData != null) {
								
							// notify info panel
							AccountInfoPanelFilter infoPanelFilter = new AccountInfoPanelFilter();
							infoPanelFilter.setClientIdentifier(accountData.getClientIdentifier());
							infoPanelFilter.setAccountIdentifier(accountData.getIdentifier());
							String prop = NotificationCenter.accountInfoPanelFilter;
							NotificationCenter.getInstance().firePropertyChange(this, prop, null, infoPanelFilter);
							
							// update session data
							Session.getInstance().getSelectedEntities().setAccount(accountData);
							// A new account selection clears any previously selected field.
							Session.getInstance().getSelectedEntities().setField(null);
						}
					}
				}
			}
		}
		catch(Exception ex) {
			
			String msg = "An error prevented fetching the selection data. " + ex.getMessage();
			JOptionPane.showMessageDialog(null, msg, "iBackup", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
	
		Log.debug("AccountsListSelectionListener.propertyChange(" + evt.getPropertyName() + ")...");
		
		try {
			
			// catch selection events triggered when the loading of account list is completed 
			if (NotificationCenter.accountsLoadingCompleted.equals(evt.getPropertyName())) {				
				
				// select account
				if (accountsList != null) {
					
					AccountsListModel model = (AccountsListModel) accountsList.getModel();
					// A null or unmatched name gives index 0, so the first row is selected after
					// every load.
					final int index = model.getAccountDataIndexByName(flashSelection);
					// The selection is deferred to the event dispatch thread because this event
					// may be fired from the loading thread.
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							
							accountsList.setSelectedIndex(index);
						}
					});
				}
			}
			
			// catch requests to select an account by its name
			else if (NotificationCenter.selectAccountByName.equals(evt.getPropertyName())) {
					
				// save name of account to be selected, if account exists
				String itemName = (String) evt.getNewValue();
				// A null request leaves the previously pending name in place.
				if (itemName != null)
					flashSelection = itemName;
			}
		}
		catch (Exception ex) {

			// log and inform user...
			Log.error("Error intercepted in AccountListSelectionListener.propertyChange()", ex);
			UIToolKit.showErrorDialog("Ooops... an error occurred! " + ex.getMessage());
		}	
	}
}
