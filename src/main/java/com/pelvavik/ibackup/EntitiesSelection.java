/*
 * Mutable holder for the currently selected group, account and field, each starting null and set
 * independently through plain accessors with no checks.
 */
package com.pelvavik.ibackup;

import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.GroupData;

public class EntitiesSelection {

	protected GroupData group;
	protected AccountData account;
	protected AccountField field;
	
	public EntitiesSelection() {
	
		group = null;
		account = null;
		field = null;		
	}

	public GroupData getGroup() {
		return group;
	}

	public void setGroup(GroupData group) {
		this.group = group;
	}

	public AccountData getAccount() {
		return account;
	}

	/**
	 * Setting an account leaves the field as it is; the selection listener clears it separately
	 * with setField(null).
	 */
	public void setAccount(AccountData account) {
		this.account = account;
	}

	public AccountField getField() {
		return field;
	}

	public void setField(AccountField field) {
		this.field = field;
	}
}
