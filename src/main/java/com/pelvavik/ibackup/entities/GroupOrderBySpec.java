package com.pelvavik.ibackup.entities;

/**
 * One sort key of a DataTap form: the label of the field to sort by and the direction.
 */
public class GroupOrderBySpec {

	protected String groupIdentifier;
	protected int position;
	protected String label;
	protected int direction;
	protected boolean deleted;

	public GroupOrderBySpec() {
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

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Any value other than 0 marks the spec as deleted.
	 */
	public void setDeleted(int deleted) {
		this.deleted = deleted != 0;
	}
}
