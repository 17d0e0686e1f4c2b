package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.SuperGroupData;
import com.pelvavik.ibackup.importexport.ExportParams;
import com.pelvavik.ibackup.importexport.ExportSelection;
import com.pelvavik.ibackup.importexport.ImportParams;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

/**
 * Helpful functionality for UI.
 */
public class UIToolKit {


    /**
     * Show PIN entry dialog. Method is blocking: returns only once the user either confirms or cancels the dialog.
     * @param mainWindow Reference to main window, which is parent of this dialog.
     * @param htmlMessage Message to be shown from dialog.
     * @param showsPinSaveCheckBox Currently ignored; the save checkbox is always hidden.
     * @return Params with user entered PIN, and whether or not to save it. If user cancels, return value is null.
     * @throws Exception Thrown if unexpected errors occur.
     */
    public static PinDialogParams showRequestPinDialog(final java.awt.Component mainWindow, final String htmlMessage, final boolean showsPinSaveCheckBox) throws Exception {
            // Stays null unless the user presses OK; callers treat null as a cancelled dialog.
            PinDialogParams pinParams = null;

            final JPasswordField jpf = new JPasswordField();

            JLabel fieldTitleLabel = new JLabel();
            fieldTitleLabel.setText(com.pelvavik.ibackup.Globals.PIN_LABEL);

            JCheckBox savePinCheckBox = new JCheckBox(Globals.PIN_SAVE_LABEL);
            savePinCheckBox.setMnemonic(KeyEvent.VK_S);
            savePinCheckBox.setSelected(false);
            // The checkbox is always hidden and unselected, whatever showsPinSaveCheckBox is, so
            // the returned save flag is always false.
            savePinCheckBox.setVisible(false);

            JPanel passwordPanel = new JPanel();
            Dimension passwordPanelPrefSize = new Dimension(80, 30);
            passwordPanel.setPreferredSize(passwordPanelPrefSize);
            BoxLayout passwordPanelLayout = new BoxLayout(passwordPanel, BoxLayout.X_AXIS); 
            passwordPanel.setLayout(passwordPanelLayout);
            passwordPanel.add(fieldTitleLabel);
            passwordPanel.add(jpf);
            passwordPanel.add(savePinCheckBox);
            
            JLabel messageLabel = new JLabel();
            messageLabel.setText(htmlMessage);
            // JLabel renders HTML text, so an HTML message wraps inside this 200x80 area.
            Dimension messageSize = new Dimension(200, 80);
            messageLabel.setPreferredSize(messageSize);

            JPanel rightPanel = new JPanel();
            BorderLayout rightPanelLayout = new BorderLayout();
            rightPanel.setLayout(rightPanelLayout);
            rightPanel.add(messageLabel, BorderLayout.CENTER);
            rightPanel.add(passwordPanel, BorderLayout.PAGE_END);

            URL imgAppIconUrl = UIToolKit.class.getClassLoader().getResource(Globals.IMG_APP_DIALOG_ICON);
            BackgroundPanel imagePanel = new BackgroundPanel(imgAppIconUrl);
            
            JPanel messagePanel = new JPanel();
            BorderLayout messagePanelLayout = new BorderLayout();
            messagePanelLayout.setHgap(20);
            messagePanel.setLayout(messagePanelLayout);
            messagePanel.add(imagePanel, BorderLayout.CENTER);
            messagePanel.add(rightPanel, BorderLayout.LINE_END);

            // PLAIN_MESSAGE suppresses the standard option pane icon; the application icon comes
            // from the image panel instead.
            JOptionPane jop = new JOptionPane(messagePanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

           // Create a new JDialog holding the option pane, owned by the main window.

            JDialog dialog = jop.createDialog(mainWindow, Globals.ENTER_PIN_TITLE);
            
           // Place the dialog near the top of the main window, centred.

            Point tl = mainWindow.getLocationOnScreen();
            // mainWindow must be non-null and showing on screen, because getLocationOnScreen
            // throws otherwise.
            int w = mainWindow.getWidth();
            // Centres the dialog horizontally over the main window and places its top 23 px below
            // the window's top edge. For example, a window at x=100 that is 800 wide and a dialog
            // 300 wide give x = 100 + (800 - 300)/2 = 350.
            Point location = new Point(tl.x + (w - dialog.getWidth())/2, tl.y + 23);
            dialog.setLocation(location);

                // Give the focus to the text field inside.

            dialog.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    // Focus requests only take effect once the dialog is on screen, so they run in
                    // componentShown. This lets the user type the PIN without clicking the field
                    // first.
                    jpf.requestFocusInWindow();
                    jpf.requestFocus();
                }
            });

            // The dialog from createDialog is modal, so this call blocks until the user presses OK
            // or Cancel or closes the window.
            dialog.setVisible(true);
            jpf.requestFocus();

            // getValue holds the option the user chose, and null when the window was closed. Only
            // OK_OPTION produces params; every other outcome returns null.
            int result = jop.getValue() instanceof Integer ? (Integer) jop.getValue() : JOptionPane.CLOSED_OPTION;
            if (result == JOptionPane.OK_OPTION) {
                String enteredPin = new String(jpf.getPassword());
                boolean savePin = savePinCheckBox.isSelected();
                pinParams = new PinDialogParams(enteredPin, savePin);
            }
            // Releases the dialog's native window resources; none of its components are reused
            // after this.
            dialog.dispose();
            return pinParams;
        }
    

    /**
     * Show dialog and request for paramters that describe exporting of files.
     * @param mainWindow Reference to main window, which is parent of this dialog.
     * @param selection Selection to be taken as reference for several values.
     * @return Returns parameters for export or null if user cancelled.
     * @throws Exception Thrown when internal errors occur.
     */
    public static ExportParams showExportParamsDialog(final java.awt.Component mainWindow, ExportSelection selection) throws Exception {

        // Both arguments are required. mainWindow is also used for positioning, which needs it on
        // screen.
        if (mainWindow == null) {
            throw new Exception("Argument mainWindow is null.");
        }
        if (selection == null) {
            throw new Exception("Argument selection is null.");
        }

// Radio buttons
        JPanel buttonPanel = new JPanel();
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS); 
        buttonPanel.setLayout(buttonPanelLayout);

        JLabel separatorLabel = new JLabel("Select separator:");
        buttonPanel.add(separatorLabel);

        ButtonGroup group = new ButtonGroup(); //a group of radio buttons

        // All three buttons are created selected, but a ButtonGroup keeps a single selection.
        // Adding an already selected button to a group that has a selection leaves the new button
        // unselected, so Comma ends up as the default.
        JRadioButton commaButton = new JRadioButton("Comma ,", true);
        group.add(commaButton);
        buttonPanel.add(commaButton);

        JRadioButton semicolonButton = new JRadioButton("Semi-colon ;", true);
        group.add(semicolonButton);
        buttonPanel.add(semicolonButton);

        JRadioButton pipeButton = new JRadioButton("Pipe |", true);
        group.add(pipeButton);
        buttonPanel.add(pipeButton);

// Application icon
        URL imgAppIconUrl = UIToolKit.class.getClassLoader().getResource(Globals.IMG_APP_DIALOG_ICON);
        BackgroundPanel imagePanel = new BackgroundPanel(imgAppIconUrl);

// Combo panel
        JLabel comboLabel = new JLabel("Select what to export:");
        List<String> exportItems = new ArrayList<String>();

        // Entry order matters: on OK, indexes 0, 1 and 2 map to all records, selected group and
        // selected record; without the group entry, the record entry moves up to index 1. This
        // first entry is always added, so the list is never empty.
        exportItems.add("All records of " + Application.getClientNameFromIdentifier(selection.getClientIdentifier()));
        // The group entry is offered only when the group has both an identifier and a description.
        boolean groupOffered = selection.getGroup() != null && selection.getGroup().getIdentifier() != null && selection.getGroup().getDescription() != null;
        if (groupOffered) {
            exportItems.add("All records in " + selection.getGroup().getDescription());
        }
        // The record entry needs an identifier above zero and a non-null name.
        if (selection.getAccount() != null && selection.getAccount().getIdentifier()> 0 && selection.getAccount().getName() != null) {
            exportItems.add("Only record " + selection.getAccount().getName());
        }

        String[] actions = new String[exportItems.size()];
        actions = exportItems.toArray(actions); 


        JComboBox exportWhatCombo = new JComboBox(actions);
        // Index 0 always exists here, so this selection is always valid.
        exportWhatCombo.setSelectedIndex(0);

        JPanel comboPanel = new JPanel();
        BorderLayout comboPanelLayout = new BorderLayout();
        comboPanel.setLayout(comboPanelLayout);
        comboPanel.add(Box.createRigidArea(new Dimension(15, 15)), BorderLayout.PAGE_START);
        comboPanel.add(comboLabel, BorderLayout.CENTER);
        comboPanel.add(exportWhatCombo, BorderLayout.PAGE_END);


// Dialog panel
        JPanel messagePanel = new JPanel();
        BorderLayout messagePanelLayout = new BorderLayout();
        messagePanelLayout.setHgap(20);
        messagePanel.setLayout(messagePanelLayout);
        messagePanel.add(imagePanel, BorderLayout.CENTER);
        messagePanel.add(buttonPanel, BorderLayout.LINE_END);
        messagePanel.add(comboPanel, BorderLayout.PAGE_END);

        JOptionPane jop = new JOptionPane(messagePanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

                // Create a new JDialog holding the option pane, owned by the main window.

        JDialog dialog = jop.createDialog(mainWindow, Globals.CONFIGURE_FILE_EXPORT);
            
 // Place the dialog near the top of the main window, centred.

        Point tl = mainWindow.getLocationOnScreen();
        int w = mainWindow.getWidth();
        Point location = new Point(tl.x + (w - dialog.getWidth())/2, tl.y + 23);
        dialog.setLocation(location);

        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
            }
        });

        dialog.setVisible(true);

// Process values provided by user.
        ExportParams exportParams = null;

        int result = jop.getValue() instanceof Integer ? (Integer) jop.getValue() : JOptionPane.CLOSED_OPTION;
        if (result == JOptionPane.OK_OPTION) {

            exportParams = new ExportParams();

            // The button group always has exactly one selected button, so one of these branches
            // sets the separator.
            if (commaButton.isSelected()) {
                exportParams.setSeparator(Globals.importExportSeparatorComma);
            } else if (semicolonButton.isSelected()) {
                exportParams.setSeparator(Globals.importExportSeparatorSemicolon);
            } else if (pipeButton.isSelected()) {
                exportParams.setSeparator(Globals.importExportSeparatorPipe);
            }

            int exportWhat = exportWhatCombo.getSelectedIndex();
            if (exportWhat > 0 && !groupOffered) {
                exportWhat++;
            }
            if (0 == exportWhat) {
                exportParams.setExportWhat(ExportParams.EXPORT_ALL_RECORDS);
            }
            if (1 == exportWhat) {
                exportParams.setExportWhat(ExportParams.EXPORT_SELECTED_GROUP);
            }
            if (2 == exportWhat) {
                exportParams.setExportWhat(ExportParams.EXPORT_SELECTED_RECORD);
            }
        }

        dialog.dispose();
        return exportParams;
    }


    /**
     * Show dialog and request for paramters that describe importing of 'Accounts' files.
     * @param mainWindow Reference to main window, which is parent of this dialog.
     * @return Returns parameters for import or null if user cancelled.
     * @throws Exception Thrown when internal errors occur.
     */
    public static ImportParams showImportParamsDialogForAccounts(final java.awt.Component mainWindow) throws Exception {
// Radio buttons
        JPanel buttonPanel = new JPanel();
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS); 
        buttonPanel.setLayout(buttonPanelLayout);

        JLabel separatorLabel = new JLabel("Select separator:");
        buttonPanel.add(separatorLabel);

        ButtonGroup group = new ButtonGroup(); //a group of radio buttons

        // The defaulting works as in the export dialog: Comma stays selected because it is the
        // first selected button added to the group.
        JRadioButton commaButton = new JRadioButton("Comma ,", true);
        group.add(commaButton);
        buttonPanel.add(commaButton);

        JRadioButton semicolonButton = new JRadioButton("Semi-colon ;", true);
        group.add(semicolonButton);
        buttonPanel.add(semicolonButton);

        JRadioButton pipeButton = new JRadioButton("Pipe |", true);
        group.add(pipeButton);
        buttonPanel.add(pipeButton);

// Application icon
        URL imgAppIconUrl = UIToolKit.class.getClassLoader().getResource(Globals.IMG_APP_DIALOG_ICON);
        BackgroundPanel imagePanel = new BackgroundPanel(imgAppIconUrl);

// Combo panel
        JLabel comboLabel = new JLabel("When duplicates are found:");
        // Index 0 is Merge and index 1 is Skip. The mapping applied after OK depends on this
        // order. Skip is preselected.
        String[] actions = { "Merge duplicates", "Skip duplicates" };
        JComboBox duplicatesCombo = new JComboBox(actions);
        duplicatesCombo.setSelectedIndex(1);

        JPanel comboPanel = new JPanel();
        BorderLayout comboPanelLayout = new BorderLayout();
        comboPanel.setLayout(comboPanelLayout);
        comboPanel.add(Box.createRigidArea(new Dimension(15, 15)), BorderLayout.PAGE_START);
        comboPanel.add(comboLabel, BorderLayout.CENTER);
        comboPanel.add(duplicatesCombo, BorderLayout.PAGE_END);


// Dialog panel
        JPanel messagePanel = new JPanel();
        BorderLayout messagePanelLayout = new BorderLayout();
        messagePanelLayout.setHgap(20);
        messagePanel.setLayout(messagePanelLayout);
        messagePanel.add(imagePanel, BorderLayout.CENTER);
        messagePanel.add(buttonPanel, BorderLayout.LINE_END);
        messagePanel.add(comboPanel, BorderLayout.PAGE_END);

        JOptionPane jop = new JOptionPane(messagePanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

                // Create a new JDialog holding the option pane, owned by the main window.

        JDialog dialog = jop.createDialog(mainWindow, Globals.CONFIGURE_ACCOUNTS_FILE_IMPORT);
            
 // Place the dialog near the top of the main window, centred.

        Point tl = mainWindow.getLocationOnScreen();
        // mainWindow is not checked in this method; it must be non-null and showing for
        // getLocationOnScreen.
        int w = mainWindow.getWidth();
        Point location = new Point(tl.x + (w - dialog.getWidth())/2, tl.y + 23);
        dialog.setLocation(location);

        dialog.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                }
        });

        dialog.setVisible(true);

    // Process values provided by user.
        ImportParams importParams = null;

        int result = jop.getValue() instanceof Integer ? (Integer) jop.getValue() : JOptionPane.CLOSED_OPTION;
        if (result == JOptionPane.OK_OPTION) {

            importParams = new ImportParams();

            if (commaButton.isSelected()) {
                importParams.setSeparator(Globals.importExportSeparatorComma);
            } else if (semicolonButton.isSelected()) {
                importParams.setSeparator(Globals.importExportSeparatorSemicolon);
            } else if (pipeButton.isSelected()) {
                importParams.setSeparator(Globals.importExportSeparatorPipe);
            }

            if (0 == duplicatesCombo.getSelectedIndex()) {
                importParams.setActionOnDuplicates(ImportParams.MergeDuplicates);
            } else if (1 == duplicatesCombo.getSelectedIndex()) {
                importParams.setActionOnDuplicates(ImportParams.SkipDuplicates);
            }

        }

        dialog.dispose();
        return importParams;
    }




    /**
     * Show dialog and request for paramters that describe importing of DataTap files.
     * @param mainWindow Reference to main window, which is parent of this dialog.
     * @param groups List forms to be used as candidates for importing.
     * @return Returns parameters for import or null if user cancelled.
     * @throws Exception Thrown when internal errors occur.
     */
    public static ImportParams showImportParamsDialogForDataTap(final java.awt.Component mainWindow, final List<GroupData> groups) throws Exception {
// Radio buttons
        JPanel buttonPanel = new JPanel();
        BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS); 
        buttonPanel.setLayout(buttonPanelLayout);

        JLabel separatorLabel = new JLabel("Select separator:");
        buttonPanel.add(separatorLabel);

        ButtonGroup group = new ButtonGroup(); //a group of radio buttons

        JRadioButton commaButton = new JRadioButton("Comma ,", true);
        group.add(commaButton);
        buttonPanel.add(commaButton);

        JRadioButton semicolonButton = new JRadioButton("Semi-colon ;", true);
        group.add(semicolonButton);
        buttonPanel.add(semicolonButton);

        JRadioButton pipeButton = new JRadioButton("Pipe |", true);
        group.add(pipeButton);
        buttonPanel.add(pipeButton);

// Application icon
        URL imgAppIconUrl = UIToolKit.class.getClassLoader().getResource(Globals.IMG_APP_DIALOG_ICON);
        BackgroundPanel imagePanel = new BackgroundPanel(imgAppIconUrl);


// Forms combo panel
        JLabel formLabel = new JLabel("Import into:");
        
        Vector<String> groupNames = new Vector<String>();
        // The group of each entry, at the entry's index.
        final List<GroupData> groupsInCombo = new ArrayList<GroupData>();
        // groups must not be null. Each entry reads "super group description/group description",
        // for example "Work/Contacts".
        for (int i=0; i<groups.size(); i++) {
            GroupData groupData = groups.get(i);
            if (groupData != null) {
                SuperGroupData sg = Application.getInstance().getSuperGroup(groupData.getClientIdentifier(), groupData.getExtra1());
                // Null groups, and groups whose super group lookup returns null, get no entry in
                // the combo.
                if (sg != null) {

                    groupNames.add(sg.getDescription() + "/" + groupData.getDescription());
                    groupsInCombo.add(groupData);

                }
            }
        }

        JComboBox formsCombo = new JComboBox(groupNames);
        // At least one group must produce an entry, because setSelectedIndex(0) on an empty combo
        // throws IllegalArgumentException.
        formsCombo.setSelectedIndex(0);

        JPanel formComboPanel = new JPanel();
        BorderLayout formComboPanelLayout = new BorderLayout();
        formComboPanel.setLayout(formComboPanelLayout);
        formComboPanel.add(Box.createRigidArea(new Dimension(15, 15)), BorderLayout.PAGE_START);
        formComboPanel.add(formLabel, BorderLayout.CENTER);
        formComboPanel.add(formsCombo, BorderLayout.PAGE_END);

// Duplicate action combo panel
        JLabel duplicatesComboLabel = new JLabel("When duplicates are found:");
        String[] actions = { "Merge duplicates", "Skip duplicates" };
        JComboBox duplicatesCombo = new JComboBox(actions);
        // Skip is preselected. Indexes 0 and 1 map to Merge and Skip after OK.
        duplicatesCombo.setSelectedIndex(1);

        JPanel duplicatesComboPanel = new JPanel();
        BorderLayout duplicatesComboPanelLayout = new BorderLayout();
        duplicatesComboPanel.setLayout(duplicatesComboPanelLayout);
        duplicatesComboPanel.add(Box.createRigidArea(new Dimension(15, 15)), BorderLayout.PAGE_START);
        duplicatesComboPanel.add(duplicatesComboLabel, BorderLayout.CENTER);
        duplicatesComboPanel.add(duplicatesCombo, BorderLayout.PAGE_END);

        JPanel bottomPanel = new JPanel();
        BorderLayout bottomPanelLayout = new BorderLayout();
        bottomPanelLayout.setHgap(20);
        bottomPanel.setLayout(bottomPanelLayout);
        bottomPanel.add(formComboPanel, BorderLayout.PAGE_START);
        bottomPanel.add(duplicatesComboPanel, BorderLayout.PAGE_END);

// Dialog panel
        JPanel messagePanel = new JPanel();
        BorderLayout messagePanelLayout = new BorderLayout();
        messagePanelLayout.setHgap(20);
        messagePanel.setLayout(messagePanelLayout);
        messagePanel.add(imagePanel, BorderLayout.CENTER);
        messagePanel.add(buttonPanel, BorderLayout.LINE_END);
        messagePanel.add(bottomPanel, BorderLayout.PAGE_END);

        JOptionPane jop = new JOptionPane(messagePanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

                // Create a new JDialog holding the option pane, owned by the main window.

        JDialog dialog = jop.createDialog(mainWindow, Globals.CONFIGURE_DATATAP_FILE_IMPORT);
            
    // Place the dialog near the top of the main window, centred.

        Point tl = mainWindow.getLocationOnScreen();
        int w = mainWindow.getWidth();
        Point location = new Point(tl.x + (w - dialog.getWidth())/2, tl.y + 23);
        dialog.setLocation(location);

        dialog.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                }
        });

        dialog.setVisible(true);

    // Process values provided by user.
        ImportParams importParams = null;

        int result = jop.getValue() instanceof Integer ? (Integer) jop.getValue() : JOptionPane.CLOSED_OPTION;
        if (result == JOptionPane.OK_OPTION) {

            importParams = new ImportParams();

            if (commaButton.isSelected()) {
                importParams.setSeparator(Globals.importExportSeparatorComma);
            } else if (semicolonButton.isSelected()) {
                importParams.setSeparator(Globals.importExportSeparatorSemicolon);
            } else if (pipeButton.isSelected()) {
                importParams.setSeparator(Globals.importExportSeparatorPipe);
            }

            if (0 == duplicatesCombo.getSelectedIndex()) {
                importParams.setActionOnDuplicates(ImportParams.MergeDuplicates);
            } else if (1 == duplicatesCombo.getSelectedIndex()) {
                importParams.setActionOnDuplicates(ImportParams.SkipDuplicates);
            }

            // The combo index is an index into groupsInCombo, which skips the groups left out of
            // the combo.
            int formIndex = formsCombo.getSelectedIndex();
            if (formIndex < groupsInCombo.size()) {
                GroupData groupData = groupsInCombo.get(formIndex);
                if (groupData != null) {
                    importParams.setGroupIdentifier(groupData.getIdentifier());
                }
            }

        }

        dialog.dispose();
        return importParams;
    }


    /**
     * Show small message dialog with OK button and custom title.
     * @param title Window title.
     * @param message Message to be shown.
     */
    public static void showMessageDialog(String title, String message) {
        
        // Show info dialog
        ImageIcon icon = Application.getInstance().getAppIconSmallFromResources();
        // UIManager.put changes the look-and-feel default for every later information dialog in
        // the application, not just this one.
        UIManager.put("OptionPane.informationIcon", icon);
        // With a null parent the dialog is not tied to any window and appears centred on the
        // screen. The call blocks until the user dismisses it.
        JOptionPane.showMessageDialog(
                        null,
                        message,
                        title,
                        JOptionPane.INFORMATION_MESSAGE);
    }


    /**
     * Show small error message.
     * @param message Message to be shown.
     */
    public static void showErrorDialog(final String message) {
        
        // Show info dialog
        ImageIcon icon = Application.getInstance().getAppIconSmallFromResources();
        UIManager.put("OptionPane.informationIcon", icon);
        // Uses INFORMATION_MESSAGE so the application icon set just above appears instead of the
        // standard error icon; only the title marks the dialog as an error.
        JOptionPane.showMessageDialog(
                        null,
                        message,
                        "Error",
                        JOptionPane.INFORMATION_MESSAGE);
    }
    

    /**
     * Copy given text to clipboard.
     * @param value Value to be copied to clipboard.
     */
    public static void copyToClipboard(String value) {
	      // Get the system clipboard
	    StringSelection data = new StringSelection(value);

	    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	    // The StringSelection also acts as clipboard owner. It does nothing on losing ownership,
	    // so nothing happens when another application replaces the contents.
	    clipboard.setContents(data, data);
    }


    /**
     * Authorize user by making him enter last used backup PIN.
     * @param mainFrame Main window to be used as parent for PIN authorization modal dialog.
     * @param clientIdentifier Id of client whose runtime details are being worked on.
     * @param htmlPrompt Prompt message. Must begin with "<html>" and end with "</html>". 
     * @param allowToSavePin Passed on to the PIN dialog.
     * @return If user enters correct PIN then the return value is true. Otherwise false.
     * @throws Exception Thrown if any unexpected errors occur.
     */
    public static boolean authorizeWithLastBackupPIN(JFrame mainFrame, int clientIdentifier, String htmlPrompt, boolean allowToSavePin) throws Exception {

        if (mainFrame == null) {
            throw new Exception("Argument mainFrame is not valid.");
        }

        // Zero is rejected as a client identifier; any other value, including a negative one,
        // passes.
        if (clientIdentifier == 0) {
            throw new Exception("Argument clientIdentifier cannot be zero.");
        }

        if (htmlPrompt == null) {
            throw new Exception("Argument htmlPrompt is not valid.");
        }

        // The tag checks ignore case, so "<HTML>" passes, but leading or trailing whitespace
        // fails. JLabel only renders HTML when its text starts with "<html>".
        if (htmlPrompt.toLowerCase().startsWith("<html>") == false) {
            throw new Exception("Argument htmlPrompt is not HTML, missing starting <html> tag");
        }

        if (htmlPrompt.toLowerCase().endsWith("</html>") == false) {
            throw new Exception("Argument htmlPrompt is not HTML, missing end </html> tag.");
        }

        
        boolean ret = false;

        // Get last used PIN.
        String pinFromLastBackup = Application.getInstance().getSettingValue(clientIdentifier, Application.SETTINGS_PASSWORD);
        // With no stored PIN the dialog is never shown, and the result is false.
        if (pinFromLastBackup != null) {
                    
            // allowToSavePin has no visible effect, because the PIN dialog always hides its save
            // checkbox.
            PinDialogParams pinParams = UIToolKit.showRequestPinDialog(mainFrame,
                                            htmlPrompt,
                                            allowToSavePin);

            if (pinParams != null) {
                if (pinParams.getPin() != null) {
                    // The entered PIN must match the stored value exactly, including case. A
                    // cancel and a wrong PIN both return false, so the caller cannot tell them
                    // apart.
                    if (pinFromLastBackup.equals(pinParams.getPin())) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }



}
