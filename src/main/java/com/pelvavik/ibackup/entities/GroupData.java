/*
 * Holds one group as a mutable bean filled through setters, together with its list of fields and
 * its list of sort specs. The two lists start empty, not null. setFields and setOrderBySpecs store
 * whatever list they are given, null included. The getters return that same list, so a caller that
 * adds to it changes the group.
 */
package com.pelvavik.ibackup.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A group: an iAccounts group, or a DataTap form whose fields are the template of its records.
 * extra1 holds the identifier of its super group.
 */
public class GroupData {

	protected String identifier;
	protected int clientIdentifier;
	protected String description;
	protected String iconName;
	/**
	 * Stored as given; no order or range is enforced here.
	 */
	protected int position;
	protected String notes;
	protected String color;
	protected String extra1;
	protected String extra2;
	protected String extra3;
	protected String extra4;
	protected boolean deleted;
	/**
	 * AccountData.refreshFromTemplate treats entry 0 as the record name and copies the entries
	 * from index 1 on, so the order of this list shapes every record made from the group.
	 */
	protected List<GroupField> fields = new ArrayList<GroupField>();
	protected List<GroupOrderBySpec> orderBySpecs = new ArrayList<GroupOrderBySpec>();

	public GroupData() {
	}

	/**
	 * The text copied to the clipboard while the group is selected: its description.
	 */
	public String getClipboardRepresentation() {
		// A null description gives an empty string, so the clipboard never receives the text null.
		return description != null ? description : "";
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getClientIdentifier() {
		return clientIdentifier;
	}

	public void setClientIdentifier(int clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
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
	 * Any value other than 0 marks the group as deleted.
	 */
	public void setDeleted(int deleted) {
		this.deleted = deleted != 0;
	}

	public List<GroupField> getFields() {
		return fields;
	}

	public void setFields(List<GroupField> fields) {
		this.fields = fields;
	}

	public List<GroupOrderBySpec> getOrderBySpecs() {
		return orderBySpecs;
	}

	public void setOrderBySpecs(List<GroupOrderBySpec> orderBySpecs) {
		this.orderBySpecs = orderBySpecs;
	}
}
