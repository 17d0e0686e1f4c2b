/*
 * Holds one super group as a mutable bean: identifier, owning client, description, position, icon
 * name, notes, four spare text slots and a deleted flag, each reached through its own accessor.
 * Groups point to a super group through the text in their extra1, so identifier is the value that
 * link refers to. Nothing here looks the link up.
 */
package com.pelvavik.ibackup.entities;

/**
 * A super group: the category that groups hold in their extra1.
 */
public class SuperGroupData {

	/**
	 * Kept as text, like GroupData's identifier and extra1, so the two compare as strings.
	 */
	protected String identifier;
	protected int clientIdentifier;
	protected String description;
	protected int position;
	protected String iconName;
	protected String notes;
	protected String extra1;
	protected String extra2;
	protected String extra3;
	protected String extra4;
	protected boolean deleted;

	public SuperGroupData() {
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * clientIdentifier can be set but has no getter in this class.
	 */
	public void setClientIdentifier(int clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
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
	 * Any value other than 0 marks the super group as deleted.
	 */
	public void setDeleted(int deleted) {
		this.deleted = deleted != 0;
	}
}
