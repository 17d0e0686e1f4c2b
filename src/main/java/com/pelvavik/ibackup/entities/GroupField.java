/*
 * Holds one field of a group as a mutable bean, set through its accessors. It is tied to its group
 * by groupIdentifier and ordered by position. Nothing here keeps these two in step with the owning
 * GroupData's list. clientIdentifier can be set but has no getter here.
 */
package com.pelvavik.ibackup.entities;

/**
 * One field of a group (a DataTap form): its label in type and, in extra1, the format code of the
 * values entered in it.
 */
public class GroupField {

	protected int clientIdentifier;
	protected String groupIdentifier;
	protected int position;
	/**
	 * refreshFromTemplate copies type into each record field and matches the record's existing
	 * fields on it. Renaming a type therefore drops that value from records refreshed afterwards.
	 */
	protected String type;
	protected String value;
	protected String notes;
	/**
	 * refreshFromTemplate copies this as is into the extra1 of each new record field.
	 */
	protected String extra1;
	protected String extra2;
	protected String extra3;
	protected String extra4;
	protected boolean deleted;

	public GroupField() {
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

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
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

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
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
	 * Any value other than 0 marks the field as deleted.
	 */
	public void setDeleted(int deleted) {
		this.deleted = deleted != 0;
	}
}
