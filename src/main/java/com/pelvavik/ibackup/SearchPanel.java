package com.pelvavik.ibackup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The toolbar search field. It keeps the group that currentGroupIdentifier announces and asks the
 * accounts list to load that group's records whose names contain the typed text: when a group is
 * selected, when the text changes and when refreshAccountsList is fired.
 */
public class SearchPanel extends JPanel implements PropertyChangeListener, DocumentListener, NotificationSource {

	public static String NOTIFICATION_SOURCE_ID = "SearchPanel";

	public static int SEARCH_PANEL_TEXTFIELD_HEIGHT = 26;

	protected JLabel lensLabel;
	protected JTextField textField;

	// the group whose records are listed
	protected int clientIdentifier = 0;
	protected String groupIdentifier = null;
	protected String groupDescription = null;

	/**
	 * @param width The preferred width of the text field; 0 or less leaves it to the layout.
	 */
	public SearchPanel(int width) {

		super(new BorderLayout(4, 0));
		setOpaque(false);

		textField = new JTextField();
		if (width > 0) {
			textField.setPreferredSize(new Dimension(width, SEARCH_PANEL_TEXTFIELD_HEIGHT));
		}
		textField.getDocument().addDocumentListener(this);

		lensLabel = new JLabel();
		URL lensUrl = getClass().getClassLoader().getResource(Globals.IMG_LENS_ICON);
		if (lensUrl != null) {
			lensLabel.setIcon(new ImageIcon(lensUrl));
		}
		lensLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

		add(lensLabel, BorderLayout.LINE_START);
		add(textField, BorderLayout.CENTER);

		NotificationCenter.getInstance().addPropertyChangeListener(NotificationCenter.currentGroupIdentifier, this);
		NotificationCenter.getInstance().addPropertyChangeListener(NotificationCenter.refreshAccountsList, this);
	}

	public String getNotificationSourceId() {
		return NOTIFICATION_SOURCE_ID;
	}

	public void propertyChange(PropertyChangeEvent evt) {

		Log.debug("SearchPanel.propertyChange(" + evt.getPropertyName() + ")...");

		if (NotificationCenter.currentGroupIdentifier.equals(evt.getPropertyName())) {
			CurrentGroupIdentifierNotificationItem item = (CurrentGroupIdentifierNotificationItem) evt.getNewValue();
			if (item != null) {
				clientIdentifier = item.getClientIdentifier();
				groupIdentifier = item.getGroupIdentifier();
				groupDescription = item.getGroupDescription();
				fireContentFilter();
			}
		}
		else if (NotificationCenter.refreshAccountsList.equals(evt.getPropertyName())) {
			fireContentFilter();
		}
	}

	public void insertUpdate(DocumentEvent e) {
		fireContentFilter();
	}

	public void removeUpdate(DocumentEvent e) {
		fireContentFilter();
	}

	public void changedUpdate(DocumentEvent e) {
		fireContentFilter();
	}

	/**
	 * Nothing is asked before a group has been announced, because the list cannot load records of
	 * no client.
	 */
	protected void fireContentFilter() {

		if (clientIdentifier == 0) {
			return;
		}
		AccountsListContentFilter filter = new AccountsListContentFilter();
		filter.setClientIdentifier(clientIdentifier);
		filter.setGroupIdentifier(groupIdentifier);
		filter.setGroupDescription(groupDescription);
		filter.setNameFilter(textField.getText());
		NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.accountsListContentFilter, null, filter);
	}
}
