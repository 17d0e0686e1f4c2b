/*
 * Holds one field type as a plain bean: a description, an action code, the owning client and four
 * spare text slots, each reached through its own accessor. clientIdentifier can be set but has no
 * getter here.
 */
package com.pelvavik.ibackup.entities;

/**
 * A field type of the iAccounts client, as backed up from the phone.
 */
public class FieldType {

	/**
	 * Stored as given; nothing here checks it for null.
	 */
	protected String description;
	/**
	 * Stored as given; no range of codes is checked here.
	 */
	protected int action;
	protected int clientIdentifier;
	protected String extra1;
	protected String extra2;
	protected String extra3;
	protected String extra4;

	public FieldType() {
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setClientIdentifier(int clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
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
}
