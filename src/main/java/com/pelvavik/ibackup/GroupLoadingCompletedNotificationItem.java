/*
 * Bean carrying one client identifier, which defaults to 0 until set, with a plain getter and
 * setter.
 */
package com.pelvavik.ibackup;

public class GroupLoadingCompletedNotificationItem {

	protected int clientIdentifier ;
	
	public GroupLoadingCompletedNotificationItem() {
	
		clientIdentifier = 0;
	}

	public int getClientIdentifier() {
		return clientIdentifier;
	}

	public void setClientIdentifier(int clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}
	
	
}
