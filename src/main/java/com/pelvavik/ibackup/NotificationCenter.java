/*
 * Acts as a process-wide publish and subscribe hub keyed by property name strings, and the public
 * fields hold the names in use. Listeners register per name. firePropertyChange builds one
 * PropertyChangeEvent whose source is the NotificationSource and calls every listener for that
 * name synchronously on the caller's thread, in registration order.
 */
package com.pelvavik.ibackup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class NotificationCenter {

	public static String currentClientIdentifier = "currentClientIdentifier";
	public static String currentGroupIdentifier = "currentGroupIdentifier";
	public static String accountsListContentFilter = "currentAccountsListContentFilter";
	public static String accountInfoPanelFilter = "accountInfoPanelFilter";
	public static String accountInfoPanelHidesData= "accountInfoPanelHidesData";
	public static String operationCompleted = "operationCompleted";
	public static String updateIpAddress = "updateIpAddress";
	public static String updateStatusMessage = "updateStatusMessage";
	public static String loadingData = "loadingData";
	public static String groupLoadingCompleted = "groupLoadingCompleted";
	public static String accountsLoadingCompleted = "accountsLoadingCompleted";
	public static String refreshAccountsList = "refreshAccountsList";
	public static String selectFirstItem = "selectFirstItem";
	public static String selectAccountByName = "selectAccountByName";

	private static NotificationCenter instance;
	
	protected Hashtable<String, List<PropertyChangeListener>> listeners = new Hashtable<String, List<PropertyChangeListener>>();
	
	public static NotificationCenter getInstance() {
		if (instance == null) {
			instance = new NotificationCenter();
		}
		return instance;
	}
	
	private NotificationCenter() {
	}
	
	/**
	 * A listener is kept once per name, with duplicates judged by equals; the same listener may
	 * still be registered under several names.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (!this.listeners.containsKey(propertyName)) {
			this.listeners.put(propertyName, new ArrayList<PropertyChangeListener>());
		}
		List<PropertyChangeListener> list = this.listeners.get(propertyName);
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}
	
	/**
	 * Unknown names and unregistered listeners are ignored, and a list left empty stays in the
	 * map.
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (this.listeners.containsKey(propertyName)) {
			List<PropertyChangeListener> list = this.listeners.get(propertyName);
			if (list.contains(listener)) {
				list.remove(listener);
			}
		}
	}
	
	/**
	 * A name with no registered list does nothing. Listeners run inside this call, so firing from
	 * a background thread runs them on that thread.
	 */
	public void firePropertyChange(NotificationSource src, String propertyName, Object oldValue, Object newValue) {
		if (this.listeners.containsKey(propertyName)) {
			PropertyChangeEvent evt = new PropertyChangeEvent(src, propertyName, oldValue, newValue);
			List<PropertyChangeListener> list = this.listeners.get(propertyName);
			for (PropertyChangeListener listener : list) {
				listener.propertyChange(evt);
			}
		}
	}
}
