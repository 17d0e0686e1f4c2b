package com.pelvavik.ibackup;

/**
 * Notification payload of currentGroupIdentifier: the client, identifier and description of the
 * group just selected. The "All Records" row has a null group identifier.
 */
public class CurrentGroupIdentifierNotificationItem {

	protected int clientIdentifier;
	protected String groupIdentifier;
	protected String groupDescription;

	public CurrentGroupIdentifierNotificationItem() {

		clientIdentifier = 0;
	}

	public int getClientIdentifier() {
		return clientIdentifier;
	}

	public void setClientIdentifier(int clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}

	public String getGroupIdentifier() {
		return groupIdentifier;
	}

	public void setGroupIdentifier(String groupIdentifier) {
		this.groupIdentifier = groupIdentifier;
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	public void setGroupDescription(String groupDescription) {
		this.groupDescription = groupDescription;
	}
}
