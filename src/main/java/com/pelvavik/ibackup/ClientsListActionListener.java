package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;

/**
 * Links the clients combo to the session: a user choice sets the session client, and a completed
 * operation moves the combo to its client.
 */
public class ClientsListActionListener implements ActionListener, PropertyChangeListener, NotificationSource {

	/*
	 * constants
	 */

	public static String NOTIFICATION_SOURCE_ID = "ClientsListActionListener";
	
	/*
	 * members 
	 */

	protected JComboBox combo;
	
	public ClientsListActionListener(JComboBox combo) {

		this.combo = combo;		

		// subscribe operation completion events
		NotificationCenter.getInstance().addPropertyChangeListener(NotificationCenter.operationCompleted, this);
	}

	@Override
	public String getNotificationSourceId() {
		
		return NOTIFICATION_SOURCE_ID;
	}
	
	public void actionPerformed(ActionEvent e) { 
		
		JComboBox cb = (JComboBox) e.getSource();
		int selectedIndex = cb.getSelectedIndex();
		// Combo row 0 maps to client 1 and row 1 to client 2. With no selection, index -1 gives
		// client 0.
		int selectedClient = selectedIndex + 1;
		Session.getInstance().setClientIdentifier(selectedClient);
	}

	/**
	 * The combo is moved first, which may fire actionPerformed and write the client to the
	 * session. Then currentClientIdentifier fires, emptying the accounts list. Identifiers of 0 or
	 * less are sent as 0.
	 */
	protected void setComboSelectedIndex(int clientIdentifier) {
		
		// fix client identifier for the property change event triggered
		int notifiedClientIdentifier = (clientIdentifier-1) >= 0 ? clientIdentifier : 0;			
		
		// combo indexes are zero based, client identifiers start from 1
		combo.setSelectedIndex(clientIdentifier-1);
		
		// notify the currently selected client
		NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.currentClientIdentifier, null, notifiedClientIdentifier);
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		
		Log.debug("ClientsListActionListener.propertyChange(" + evt.getPropertyName() + ")...");
		
		// The operationCompleted value must be a non-null Integer client identifier.
		if (evt.getPropertyName().equals(NotificationCenter.operationCompleted)) {
			
			// when completing an operation, select the client it refers to
			int clientIdentifier = (Integer) evt.getNewValue();
			setComboSelectedIndex(clientIdentifier);
		}		
	}
}
