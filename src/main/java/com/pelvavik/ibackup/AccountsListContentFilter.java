package com.pelvavik.ibackup;

/**
 *	AccountsListContentFilter
 */
public class AccountsListContentFilter {
	
    /** Client owning all accounts listed in the accounts table. */
	protected int clientIdentifier;
	
	/** Identifier of the account group. */ 
	protected String groupIdentifier;
	
	/** Description of the group. */
	protected String groupDescription;
	
	/** Filter for displayed accounts. */
	protected String nameFilter;

	/**
	 * Holds the accounts table criteria: the owning client, the group id and description, and a
	 * name filter. The string fields stay null until they are set.
	 */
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

	public String getNameFilter() {
		return nameFilter;
	}

	public void setNameFilter(String nameFilter) {
		this.nameFilter = nameFilter;
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	public void setGroupDescription(String groupDescription) {
		this.groupDescription = groupDescription;
	}
}
