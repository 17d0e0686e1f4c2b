package com.pelvavik.ibackup.entities;

/**
 * One field of a record: its type (the field label), its value and, for DataTap, the format code
 * kept in extra1.
 */
public class AccountField {

	protected int identifier;
	protected int accountIdentifier;
	protected int clientIdentifier;
	protected String type;
	protected String value;
	protected int action;
	protected String extra1;
	protected String extra2;
	protected String extra3;
	protected String extra4;
	protected boolean deleted;

	public AccountField() {
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public int getAccountIdentifier() {
		return accountIdentifier;
	}

	public void setAccountIdentifier(int accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	public int getClientIdentifier() {
		return clientIdentifier;
	}

	public void setClientIdentifier(int clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public String getExtra3() {
		return extra3;
	}

	public void setExtra3(String extra3) {
		this.extra3 = extra3;
	}

	public String getExtra4() {
		return extra4;
	}

	public void setExtra4(String extra4) {
		this.extra4 = extra4;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * The database and the plists carry the flag as a number: any value other than 0 marks the
	 * field as deleted.
	 */
	public void setDeleted(int deleted) {
		this.deleted = deleted != 0;
	}
}
