package com.pelvavik.ibackup;

/**
 * The macOS look of the toolbar search field: the system's rounded search field, which draws its
 * own lens. It filters the records as SearchPanel does.
 */
public class SearchTextFieldMacOS extends SearchPanel {

	public SearchTextFieldMacOS(int width) {

		super(width);
		remove(lensLabel);
		textField.putClientProperty("JTextField.variant", "search");
	}
}
