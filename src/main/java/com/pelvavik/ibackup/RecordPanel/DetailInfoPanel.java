package com.pelvavik.ibackup.RecordPanel;

import com.explodingpixels.macwidgets.MacWidgetFactory;
import com.pelvavik.ibackup.AccountInfoPanelFilter;
import com.pelvavik.ibackup.AccountNameFocusListener;
import com.pelvavik.ibackup.AccountNameKeyListener;
import com.pelvavik.ibackup.AccountNameMouseListener;
import com.pelvavik.ibackup.FieldContentTransferHandler;
import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.ImageButton;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.NotificationCenter;
import com.pelvavik.ibackup.NotificationSource;
import com.pelvavik.ibackup.ShowHideButtonActionListener;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.datatap.DataTapApp;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// Account info panel: shows the fields of the account selected by a filter
// (client identifier, account identifier).
public class DetailInfoPanel extends JPanel implements PropertyChangeListener, ListSelectionListener, NotificationSource 
{
		
	// Private data to handle the security matter	
	protected boolean hideData;	
	/*
	 * Client Id and account Id are used to limit the list of detail info to the same client account.
	 */
	protected int 		clientIdentifier;
	protected int 		accountIdentifier;
		
	private JPanel		accountNamePanel;
	private JLabel 		accountNameLabel;
	private JTextField	accountNameTextField;
	private FieldsTable 		accountInfoTable;	
	private Font  		largeFont;
	protected ImageButton 	hideShowButton;
	protected AccountNameMouseListener accountNameMouseListener;
	
	// Constructor
	public DetailInfoPanel(String platform, Font font) throws Exception 
	{	
		// Initialise
		hideData = true;
		// A null platform is rejected before any component is built; init and the table both
		// receive it.
		if (platform == null) throw new Exception("Argument platform not set in DetailInfoPane."); 
		// Must be set before init, which applies it to the account name label.
		largeFont = font;
		init(platform);
	}
	
	// Create an initialised instance of field table. 
	protected FieldsTable createTable(String platform)
	{
		FieldsTable ret = new FieldsTable(platform, new FieldsTableModel());
		// Starts with no row editors, so getCellEditor falls back to the default editors until an
		// account is loaded.
		ret.setRowEditorModel(null);
	    ret.setGridColor(Color.lightGray);
	    ret.setIntercellSpacing(new Dimension(0, 0));
	    ret.setShowVerticalLines(true);
	    ret.setShowHorizontalLines(false);
	    ret.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	    ret.setRowHeight(20);
	    ret.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    ret.setRowSelectionAllowed(true);
	    ret.setColumnSelectionAllowed(false);
	    ret.setFocusable(true);
	    
	    return ret;
	}
	
	protected void init(String platform) throws Exception
	{
		accountInfoTable = createTable(platform);
		JScrollPane accountInfoScroller = new JScrollPane(
				accountInfoTable,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		// Added behaviour to copy to clipboard the selected field content. 
		int shortcutKeyMask = InputEvent.META_DOWN_MASK;
		// Meta+C copies the Session clipboard data, not the text of the selected cell.
		KeyStroke ksCopy = KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask);
		// The action name only links the action map to the input map below; both must use the same
		// key.
		accountInfoTable.getActionMap().put("doNothing", new AbstractAction()
			{
				public void actionPerformed(ActionEvent e) 
				{									
					// Filled by valueChanged from the selected field, and cleared by reloadData
					// when no account is shown.
					String value = Session.getInstance().getClipboardData();				
					UIToolKit.copyToClipboard(value);					    				
				}
			});
		accountInfoTable.getInputMap().put(ksCopy, "doNothing");
		accountInfoTable.setDragEnabled(true);
		accountInfoTable.setTransferHandler(new FieldContentTransferHandler());
		
		// Create itself as a listener for selections in order to update the clipboard data
	    accountInfoTable.getSelectionModel().addListSelectionListener(this);
		
		accountInfoScroller.setPreferredSize(new Dimension(150, 300));
		accountInfoScroller.setMinimumSize(new Dimension(50, 50));
		
		// Account name label
		if (Globals.MACOS.equalsIgnoreCase(platform))
		{
			accountNameLabel = MacWidgetFactory.createEmphasizedLabel("");
		
		}
		else // Not Mac.
		{
			accountNameLabel = new JLabel();
			accountNameLabel.setForeground(Color.darkGray);
		}
		accountNameLabel.setBorder(BorderFactory.createEmptyBorder());
		
		// Table border
		accountInfoTable.setBorder(BorderFactory.createEmptyBorder());
		
		// Scroll pane border
		accountInfoScroller.setBorder(BorderFactory.createEmptyBorder());
				
		setBorder(BorderFactory.createEmptyBorder());			
		
		accountNameLabel.setFont(largeFont);
		// getWidth() is still 0 during construction; the BorderLayout of accountNamePanel sets the
		// real size.
		accountNameLabel.setSize(getWidth(), 28);
		accountNameLabel.setLocation(new Point(10,0));
		accountNameMouseListener = new AccountNameMouseListener(this);
		accountNameLabel.addMouseListener(accountNameMouseListener);
		
		// Null means the name is not being edited; startEditingAccountName and the confirm and
		// cancel methods rely on this.
		accountNameTextField = null;
				
		// Panel holding the account name and the hide/show button.
		accountNamePanel = new JPanel();
		BorderLayout accountNamePanelLayout = new BorderLayout(5, 5);
		accountNamePanel.setLayout(accountNamePanelLayout);
		accountNamePanel.add(Box.createVerticalStrut(4), BorderLayout.PAGE_START);
		accountNamePanel.add(Box.createHorizontalStrut(1), BorderLayout.LINE_START);
		accountNamePanel.add(accountNameLabel, BorderLayout.CENTER);
		accountNamePanel.add(Box.createVerticalStrut(2), BorderLayout.PAGE_END);
		URL imgEyeOpenUrl = this.getClass().getClassLoader().getResource(Globals.IMG_EYE_OPEN_ICON);
		hideShowButton = new ImageButton(imgEyeOpenUrl);
		// Hidden until reloadData shows it for the accounts client.
		hideShowButton.setVisible(false);
		hideShowButton.addActionListener(
					new ShowHideButtonActionListener(this, hideShowButton));
		hideShowButton.setToolTipText(Globals.HIDE_SHOW_FIELDS_TOOLTIP);
		hideShowButton.setOpaque(false);
		
		JPanel hideShowButtonPanel = new JPanel();
		BoxLayout hideShowButtonPanelLayout = new BoxLayout(hideShowButtonPanel, BoxLayout.LINE_AXIS);
		hideShowButtonPanel.setLayout(hideShowButtonPanelLayout);
		hideShowButtonPanel.setOpaque(false);
		hideShowButtonPanel.add(hideShowButton);
		hideShowButtonPanel.add(Box.createHorizontalStrut(5));
		
		accountNamePanel.add(hideShowButtonPanel, BorderLayout.LINE_END);
		accountNamePanel.setBackground(new Color(220, 220, 220));
		if (Globals.MACOS.equalsIgnoreCase(platform))
		{ 
			accountNamePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));
		}
		else 
		{
			accountNamePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));
		}
		// Only the height of 40 counts here: the width is still 0, and BorderLayout.PAGE_START
		// stretches the panel to the full width.
		accountNamePanel.setSize(getSize().width, 40);
		accountNamePanel.setMinimumSize(new Dimension(getSize().width, 40));
		accountNamePanel.setPreferredSize(new Dimension(getSize().width, 40));
		
		BorderLayout bottomContainerLayout = new BorderLayout();
		setLayout(bottomContainerLayout);
		add(accountNamePanel, BorderLayout.PAGE_START);
		add(accountInfoScroller, BorderLayout.CENTER);
	    
		// Reception of data from other screen parts...
	    NotificationCenter nc = NotificationCenter.getInstance();
		// Both properties arrive in propertyChange, which tells them apart by name.
		nc.addPropertyChangeListener(NotificationCenter.accountInfoPanelFilter, this);
		nc.addPropertyChangeListener(NotificationCenter.accountInfoPanelHidesData, this);
	}
	
	// Handles the filter and the "accountInfoPanelHidesData" properties. 
	public void propertyChange(PropertyChangeEvent evt) 
	{
		if (evt.getPropertyName().equals(NotificationCenter.accountInfoPanelFilter))
		{
			AccountInfoPanelFilter filter = (AccountInfoPanelFilter)evt.getNewValue();
			// A null filter is ignored: the current account stays and nothing is reloaded.
			if (filter != null)
			{
				clientIdentifier = filter.getClientIdentifier();
				accountIdentifier = filter.getAccountIdentifier();
				reloadData();
			}
		}		
		
		else if (evt.getPropertyName().equals(NotificationCenter.accountInfoPanelHidesData))
		{
			// The new value must be a Boolean; a null would throw on unboxing.
			hideData = ((Boolean)evt.getNewValue()).booleanValue();
			reloadData();
		}
		
	}

	// Reload the table with data then redraw.
	protected void reloadData()
	{
		try
		{
			// Disable the tooltip at first. It will be enabled when proper data will be loaded. 
			accountInfoTable.setToolTipText("");
			// Show the 'hide show data' button only when the client accounts is displayed  
			hideShowButton.setVisible(Globals.clientIdentifierAccounts == clientIdentifier);
			FieldsTableModel model = (FieldsTableModel)accountInfoTable.getModel();
			if (model != null)
			{
				Application app = Application.getInstance();
				AccountData accountData = app.getAccountWithFields(clientIdentifier, accountIdentifier);
				// Show asterisks in case data must be hidden.				
				if (accountData != null)
				{					
					// Only accounts-client data is masked, and only while hideData is set; DataTap
					// fields always show their values.
					if (Globals.clientIdentifierAccounts == accountData.getClientIdentifier() && hideData == true)
					{											
						// Enable the tooltip for the table. 
						accountInfoTable.setToolTipText("Click on the eye to see all values.");
						for (AccountField f:accountData.getFields()) 
						{ 
							// Values are replaced before the fields reach the model, so the table
							// and the clipboard selection never see the real ones.
							f.setValue("*****"); 
						}
					}
					model.setFields(accountData.getFields());
					accountNameLabel.setText(accountData.getName());
					// Clipboard operations are managed by the Session. 
					Session.getInstance().setClipboardSelection(accountData, hideData);
					// Set the needed editors.  
					RowEditorModel rowEditorModel = RowEditorModelFactory.createRowEditorModelForGroup(
							accountData.getClientIdentifier(), 
							accountData.getGroupIdentifier());
					accountInfoTable.setRowEditorModel(rowEditorModel);
				}
				// Case where no account is selected.
				else
				{
					// No fields; valueChanged checks for null before reading them.
					model.setFields(null);
					accountNameLabel.setText("");
					Session.getInstance().setClipboardData(null);					
					accountInfoTable.setRowEditorModel(null);					
				}
				// Fired after every change to the model so the table redraws with the new rows.
				model.fireTableDataChanged();
			}
		}
		catch (Exception ex)
		{
			// Any failure during reload is shown to the user and not passed back to the
			// notification sender.
			StringBuffer err = new StringBuffer("Ooops... an error occurred!\n");
			err.append("Please write to support@vendor.example\n");
			err.append("quoting error code #72829. Thanks for your help!\n");
			err.append(ex.getMessage());
			UIToolKit.showErrorDialog(err.toString());
		}
		
	}
	 
	// Event method to intercept notifications from List Selection Model about which row has been
	// selected. 
	public void valueChanged(ListSelectionEvent e) 
    {    		
		if (accountInfoTable != null)
		{
			int index = accountInfoTable.getSelectedRow();
			FieldsTableModel model = (FieldsTableModel) accountInfoTable.getModel();
			// The index is -1 when the selection is cleared; the upper bound covers an index that
			// has gone past the end of a shorter list.
			if (model.getFields() != null && index >= 0 && index < model.getFields().size())
			{
				AccountField field = model.getFields().get(index);
				// Store data to be copied to clipboard
				Session.getInstance().setClipboardData(field.getValue());
				// The selected field is also stored centrally.  
				Session.getInstance().getSelectedEntities().setField(field);			
			}
		}
    }
	
	// Handler to support modification / update to the account name.
	public  void startEditingAccountName() 
	{
		Log.debug("DetailInfoPanel.startEditingAccountName()...");
		try
		{
			// Has effect only if the client account is a DataTap
			if (clientIdentifier == Globals.clientIdentifierDataTap)
			{
				// Check needed.
				if (accountNameTextField != null)
					throw new IllegalStateException("Member accountNameTextField is valid, should be null!");
				
				// Start editing : remove label and add textfield.
				accountNameTextField = new JTextField();
				// The text field copies the font, bounds and text of the label, so the swap keeps
				// the same place and content.
				accountNameTextField.setFont(accountNameLabel.getFont());
				accountNameTextField.setBounds(accountNameLabel.getBounds());
				accountNameTextField.setText(accountNameLabel.getText());
				accountNamePanel.remove(accountNameLabel);
				accountNamePanel.add(accountNameTextField, BorderLayout.CENTER);
				accountNameTextField.addFocusListener(new AccountNameFocusListener(this));
				accountNameTextField.addKeyListener(new AccountNameKeyListener(this));
				
				// Focus is requested on a later event, once the field has been added and laid out.
				SwingUtilities.invokeLater(new Runnable()
				{ 
					public void run()
					{
						accountNameTextField.requestFocus();
					}

				});
				
				// Revalidate so the layout picks up the text field in place of the label.
				SwingUtilities.invokeLater(new Runnable()
				{ 
					public void run()
					{
						accountNamePanel.revalidate();
					}
				});
			}
		}
		catch (IllegalStateException isex)
		{
			// A second call while editing is logged but does not reach the caller.
			Log.error("Method startEditingAccountName called twice! Exception is not propagated but issue needs fixing.", isex);
		}
	}
	
	public void confirmEditingAccountName() 
	{
		Log.debug("DetailInfoPanel.confirmEditingAccountName()...");
		try
		{
			if ( (accountNameTextField != null)
				&& (accountNameLabel != null) &&
					(accountNamePanel != null))
			{
				// The text field's own focus listeners stay; only the one that confirms on focus
				// loss goes, so a message shown while saving does not confirm a second time.
				for (FocusListener listener : accountNameTextField.getFocusListeners())
				{
					if (listener instanceof AccountNameFocusListener)
					{
						accountNameTextField.removeFocusListener(listener);
					}
				}
				DataTapApp app = new DataTapApp();
				String name = accountNameTextField.getText();
				// Only a non-zero result counts as saved; otherwise the label keeps its previous
				// name, but editing still ends.
				if (app.updateAccountName(clientIdentifier, accountIdentifier, name) != 0)
				{
					accountNameLabel.setText(name);
					// Force the accounts list to be reloaded and the account to be selected. 
					refreshAccountsList(this, name);
				}
				accountNameLabel.setBounds(accountNameTextField.getBounds());
				accountNamePanel.remove(accountNameTextField);
				accountNamePanel.add(accountNameLabel, BorderLayout.CENTER);
				// Back to the not-editing state, so startEditingAccountName can run again.
				accountNameTextField = null;
				
				SwingUtilities.invokeLater(new Runnable()
				{ 
					public void run()
					{
						accountNamePanel.revalidate();
					}
				});
				
				SwingUtilities.invokeLater(new Runnable()
				{ 
					public void run()
					{
						accountNamePanel.repaint();
					}
				});
			}
		}
		catch (Exception ex)
		{
			// If saving throws, the text field stays in place and editing is not ended.
			UIToolKit.showErrorDialog("Could not save changes. " + ex.getMessage());
		}
	}
	
	public void cancelEditingAccountName()
	{
		Log.debug("DetailInfoPanel.cancelEditingAccountName()...");
		if ( (accountNameTextField != null)
				&& (accountNameLabel != null) &&
					(accountNamePanel != null))
		{
			// Cancelling drops the typed text; the label keeps its previous name.
			accountNameLabel.setBounds(accountNameTextField.getBounds());
			accountNamePanel.remove(accountNameTextField);
			accountNamePanel.add(accountNameLabel, BorderLayout.CENTER);
			accountNameTextField = null;
			
			SwingUtilities.invokeLater(new Runnable()
			{ 
				public void run()
				{
					accountNamePanel.revalidate();
				}
			});
		
			SwingUtilities.invokeLater(new Runnable()
			{ 
				public void run()
				{
					accountNamePanel.repaint();
				}
			});
		}	
	}
	
	// Implementation of method from interface NotificationSource
	public String getNotificationSourceId()
	{
		// Identifies this panel as the sender of its notifications.
		return "DetailInfoPanel";
	}
	
	
	// Required to force list of accounts to be refreshed. 
	private void refreshAccountsList(NotificationSource source, String name)
	{
		// Done on the event queue.
		SwingUtilities.invokeLater(new Runnable()
			{ 
				public void run()
				{
					NotificationCenter.getInstance().firePropertyChange(
							source,
							NotificationCenter.refreshAccountsList,
							null,
							null);
				}
			});
		
		// Reselect the account after the change.
		SwingUtilities.invokeLater(new Runnable()
		{ 
			public void run()
			{
				// Posted after the refresh task; the event queue runs them in order, so selection
				// by name follows the reload request.
				NotificationCenter.getInstance().firePropertyChange(
						source,
						NotificationCenter.selectAccountByName,
						null,
						name);
			}
		});		
	}
	
	
}
