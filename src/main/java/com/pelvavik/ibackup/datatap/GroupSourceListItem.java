/*
 * A source list entry that shows a group's description and icon and carries the client, super
 * group and group identifiers alongside it. The client identifier is fixed at construction, while
 * the two group identifiers can be reassigned through setters.
 */
package com.pelvavik.ibackup.datatap;

import com.explodingpixels.macwidgets.SourceListItem;

import javax.swing.Icon;

public class GroupSourceListItem 
extends SourceListItem 
{
	public GroupSourceListItem(int clientIdentifier, 
			String superGroupIdentifier, 
			String groupIdentifier,
			String groupDescription,
			Icon groupIcon
			)
	{
		super(groupDescription, groupIcon);
		
		this.clientIdentifier = clientIdentifier;
		this.superGroupIdentifier = superGroupIdentifier;
		this.groupIdentifier = groupIdentifier;
	}	
	
	public String getSuperGroupIdentifier() {
		return superGroupIdentifier;
	}

	public void setSuperGroupIdentifier(String superGroupIdentifier) {
		this.superGroupIdentifier = superGroupIdentifier;
	}

	public String getGroupIdentifier() {
		return groupIdentifier;
	}

	public void setGroupIdentifier(String groupIdentifier) {
		this.groupIdentifier = groupIdentifier;
	}

	public int getClientIdentifier() {
		return clientIdentifier;
	}

	/**
	 * There is no setter for this field, so only the constructor or a subclass changes it.
	 */
	protected int clientIdentifier;
	protected String superGroupIdentifier;
	protected String groupIdentifier; 
}
