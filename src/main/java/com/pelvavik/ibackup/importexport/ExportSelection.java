/*
 * Holds one export choice: a client identifier together with a group and an account. Each value is
 * set and read through plain getters and setters, and nothing here checks how the three relate.
 */
package com.pelvavik.ibackup.importexport;

import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.GroupData;

public class ExportSelection {

	/**
	 * Stays 0 until a setter assigns it, and no value is checked here.
	 */
	protected int clientIdentifier;
	protected GroupData group;
	protected AccountData account;


	
	public int getClientIdentifier() {
		return clientIdentifier;
	}
	public void setClientIdentifier(int clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}
	public GroupData getGroup() {
		return group;
	}
	public void setGroup(GroupData value) {
		this.group = value;
	}
	public AccountData getAccount() {
		return account;
	}
	public void setAccount(AccountData value) {
		this.account = value;
	}
	
	
}
