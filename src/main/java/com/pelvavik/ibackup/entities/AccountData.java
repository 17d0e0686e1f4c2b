package com.pelvavik.ibackup.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A record: an iAccounts account, or a DataTap record of a form. Its fields follow the fields of
 * its group.
 */
public class AccountData {

	protected int identifier;
	protected int clientIdentifier;
	protected String name;
	protected String groupIdentifier;
	protected String iconName;
	protected String extra1;
	protected String extra2;
	protected String extra3;
	protected String extra4;
	protected boolean deleted;
	protected List<AccountField> fields = new ArrayList<AccountField>();

	public AccountData() {
	}

	/**
	 * Creates a new, empty record of the given form. Field 0 of the form is the record's name, so
	 * the record gets one field for each form field from index 1 on, of the same type and format.
	 */
	public static AccountData createAccountFromGroupTemplate(GroupData group, String name) {
		AccountData account = new AccountData();
		account.setName(name);
		account.setGroupIdentifier(group.getIdentifier());
		account.setClientIdentifier(group.getClientIdentifier());
		account.setIconName(group.getIconName());
		account.refreshFromTemplate(group);
		return account;
	}

	/**
	 * Brings the fields into the shape of the form: one field per form field from index 1 on, in
	 * the form's order. A field of a type the record already had keeps its value.
	 */
	public void refreshFromTemplate(GroupData group) {
		List<AccountField> refreshed = new ArrayList<AccountField>();
		List<GroupField> groupFields = group.getFields();
		for (int i = 1; groupFields != null && i < groupFields.size(); i++) {
			GroupField groupField = groupFields.get(i);
			AccountField field = new AccountField();
			field.setType(groupField.getType());
			field.setExtra1(groupField.getExtra1());
			field.setClientIdentifier(group.getClientIdentifier());
			field.setAccountIdentifier(identifier);
			AccountField existing = getField(groupField.getType());
			if (existing != null) {
				field.setValue(existing.getValue());
			}
			refreshed.add(field);
		}
		fields = refreshed;
	}

	/**
	 * Whether the record has a field of the given type.
	 */
	public boolean hasFieldType(String type) {
		return getField(type) != null;
	}

	protected AccountField getField(String type) {
		if (fields != null && type != null) {
			for (AccountField field : fields) {
				if (type.equals(field.getType())) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * The text copied to the clipboard while the record is selected: its name, then one line per
	 * field with its type and, unless hideData, its value.
	 */
	public String getClipboardRepresentation(boolean hideData) {
		StringBuffer sb = new StringBuffer(name != null ? name : "");
		if (fields != null) {
			for (AccountField field : fields) {
				sb.append("\n").append(field.getType());
				if (!hideData) {
					sb.append(": ").append(field.getValue() != null ? field.getValue() : "");
				}
			}
		}
		return sb.toString();
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public int getClientIdentifier() {
		return clientIdentifier;
	}

	public void setClientIdentifier(int clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupIdentifier() {
		return groupIdentifier;
	}

	public void setGroupIdentifier(String groupIdentifier) {
		this.groupIdentifier = groupIdentifier;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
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
	 * Any value other than 0 marks the record as deleted.
	 */
	public void setDeleted(int deleted) {
		this.deleted = deleted != 0;
	}

	public List<AccountField> getFields() {
		return fields;
	}

	public void setFields(List<AccountField> fields) {
		this.fields = fields;
	}
}
