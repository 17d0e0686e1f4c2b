/*
 * Loads both backups into a fresh database and works the record detail panel of one shared main
 * window: showing fields, hiding values behind a PIN, copying, renaming, editing values, and
 * adding and deleting records. selectRecord switches to the forms client, picks a form by its tree
 * row and a record by name. The waiting helpers require Session to report no busy work before they
 * read the list. Actions that raise modal messages are queued with later, so the test thread can
 * answer them with closeMessage or answerPin.
 */
package com.pelvavik.ibackup;

import static com.pelvavik.ibackup.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvavik.ibackup.RecordPanel.DetailInfoPanel;
import com.pelvavik.ibackup.RecordPanel.FieldsTable;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.platform.Platform;
import com.pelvavik.uikit.ZebraJList;
import com.pelvavik.uikit.ZebraJTable;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reading and changing records in the record detail panel and through the Data menu.
 */
public class RecordDetailTest {

	/**
	 * Found once in startProgram; table is the first FieldsTable inside the detail panel and is
	 * read by rows().
	 */
	static QuickBackup frame;
	static ZebraJList records;
	static JComboBox apps;
	static DetailInfoPanel detail;
	static FieldsTable table;

	@BeforeClass
	public static void startProgram() throws Exception {
		freshDatabase();
		frame = new QuickBackup(Platform.PLATFORM);
		startServer(frame);
		backUp("accounts_backup.plist");
		backUp("datatap_backup.plist");
		records = find(frame.getContentPane(), ZebraJList.class).get(0);
		apps = find(frame.getContentPane(), JComboBox.class).get(0);
		detail = find(frame.getContentPane(), DetailInfoPanel.class).get(0);
		table = find(detail, FieldsTable.class).get(0);
	}

	/**
	 * Tree rows of the forms, counted with the category rows in between, which sit at rows 0 and
	 * 3.
	 */
	static final int BOOKS = 1, CONTACTS = 2, EXPENSES = 4;

	/** Shows a form of DataTap (its row in the source list) and selects the named record. */
	static void selectRecord(final int form, String name) throws Exception {
		// Switches to the forms client only when another client is shown.
		if (apps.getSelectedIndex() != 0) {
			onEdt(new Runnable() {
				public void run() {
					apps.setSelectedIndex(0);
				}
			});
		}
		waitFor("the DataTap forms", new Callable<Boolean>() {
			public Boolean call() {
				// Needs an idle session as well as a single JTree, since the tree only appears
				// once the switch has finished.
				return !Session.getInstance().isApplicationBusy() && find(groupsPane(frame), JTree.class).size() == 1;
			}
		});
		onEdt(new Runnable() {
			public void run() {
				find(groupsPane(frame), JTree.class).get(0).setSelectionRow(form);
			}
		});
		waitForRecord(name, true);
		select(name);
	}

	/**
	 * listed chooses whether the name must be present or gone; either way the session must be idle
	 * so a half-filled list is never taken as the result.
	 */
	static void waitForRecord(final String name, final boolean listed) throws Exception {
		waitFor(name + (listed ? " in" : " out of") + " the list", new Callable<Boolean>() {
			public Boolean call() {
				return !Session.getInstance().isApplicationBusy() && names(records.getModel()).contains(name) == listed;
			}
		});
	}

	static void select(final String name) throws Exception {
		// waitIdle on both sides keeps the selection from racing a reload and lets the detail
		// panel update before its first label is read.
		waitIdle();
		onEdt(new Runnable() {
			public void run() {
				records.setSelectedValue(name, true);
			}
		});
		waitIdle();
		assertEquals(name, nameLabel());
	}

	static String nameLabel() {
		return find(detail, JLabel.class).get(0).getText();
	}

	/**
	 * Each row as label=value from columns 0 and 1, so a hidden value reads as its mask, for
	 * example Password=*****.
	 */
	static List<String> rows() {
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < table.getRowCount(); i++) {
			ret.add(table.getValueAt(i, 0) + "=" + table.getValueAt(i, 1));
		}
		return ret;
	}

	static void later(Runnable r) {
		javax.swing.SwingUtilities.invokeLater(r);
	}

	/**
	 * Queued rather than waited for, because a click may open a PIN dialog that must be answered
	 * from the test thread.
	 */
	static void clickLater(final ImageButton button) {
		later(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	@Test
	public void selectedRecordShowsItsFieldsRenderedByFormat() throws Exception {
		selectRecord(CONTACTS, "Alice");

		assertTrue(table instanceof ZebraJTable);
		// Values appear in display form: the date stored as 198003150000 shows as 15/03/1980, and
		// the yes/no field as Yes.
		assertEquals(Arrays.asList("Phone=555-0101", "Age=34", "Birthday=15/03/1980", "Friend=Yes"), rows());
	}

	@Test
	public void iAccountsValuesStayHiddenUntilThePinIsTyped() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				apps.setSelectedIndex(1);
			}
		});
		waitForRecords(frame, "Gmail", "Visa", "Work mail", "Yahoo");
		select("Gmail");
		assertEquals(Arrays.asList("User=*****", "Password=*****", "Web site=*****"), rows());
		final ImageButton eye = find(detail, ImageButton.class).get(0);

		clickLater(eye);
		// A wrong PIN leaves the values masked and raises the wrong-PIN counter to 1; the right
		// PIN reveals them and resets the counter to 0.
		answerPin("0000");
		waitIdle();
		assertEquals("Password=*****", rows().get(1));
		assertEquals("1", Application.getInstance().getSettingValue(Globals.clientIdentifierAccounts, Application.SETTINGS_WRONG_PIN_COUNTER));

		clickLater(eye);
		answerPin("1234");
		waitIdle();
		assertEquals("Password=p&ss<w>rd+1", rows().get(1));
		assertEquals("0", Application.getInstance().getSettingValue(Globals.clientIdentifierAccounts, Application.SETTINGS_WRONG_PIN_COUNTER));

		// A further click hides the values again without asking for the PIN.
		clickLater(eye);
		waitIdle();
		assertEquals("Password=*****", rows().get(1));
	}

	@Test
	public void wrongPinsWarnAtThreeAndFourAndWipeAtFive() throws Exception {
		// The counter starts at 2, so three wrong inputs take it to 3, 4 and 5: a warning at 3 and
		// at 4, then the accounts client's records and groups are wiped.
		Application.getInstance().insertOrUpdateSetting(Globals.clientIdentifierAccounts, Application.SETTINGS_WRONG_PIN_COUNTER, "2");
		later(new Runnable() {
			public void run() {
				try {
					Application.getInstance().handleWrongPinInput(Globals.clientIdentifierAccounts);
					Application.getInstance().handleWrongPinInput(Globals.clientIdentifierAccounts);
					Application.getInstance().handleWrongPinInput(Globals.clientIdentifierAccounts);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		assertTrue(closeMessage("Warning").contains("only two attempts left"));
		// The forms client's count is taken before the wipe so the test can check it is unchanged
		// afterwards.
		int dataTapRecords = count("select count(*) from accounts where clientIdentifier=1");
		assertEquals(4, count("select count(*) from accounts where clientIdentifier=2"));
		assertTrue(closeMessage("Warning").contains("only one attempte left"));
		waitFor("the iAccounts data to be wiped", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return count("select count(*) from accounts where clientIdentifier=2") == 0;
			}
		});
		assertEquals(0, count("select count(*) from groups where clientIdentifier=2"));
		assertEquals(dataTapRecords, count("select count(*) from accounts where clientIdentifier=1"));
		assertEquals("1234", Application.getInstance().getSavedPIN(Globals.clientIdentifierAccounts));
		waitIdle();
		assertEquals("0", Application.getInstance().getSettingValue(Globals.clientIdentifierAccounts, Application.SETTINGS_WRONG_PIN_COUNTER));
		// The accounts records are loaded again so that later tests find them.
		backUp("accounts_backup.plist");
	}

	@Test
	public void copyAndDragPutTheSelectedFieldValueOnTheClipboard() throws Exception {
		selectRecord(CONTACTS, "Alice");
		onEdt(new Runnable() {
			public void run() {
				// Row 2 is the date field; both the Copy action and the table's drag handler
				// export the stored value, not the dd/mm/yyyy text.
				table.setRowSelectionInterval(2, 2);
			}
		});
		onEdt(new Runnable() {
			public void run() {
				frame.copyAction.actionPerformed(null);
			}
		});
		assertEquals("198003150000", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		Clipboard dragged = new Clipboard("drag");
		table.getTransferHandler().exportToClipboard(table, dragged, TransferHandler.COPY);
		assertEquals("198003150000", dragged.getData(DataFlavor.stringFlavor));
	}

	/**
	 * An edit has ended once the detail panel holds no JTextField.
	 */
	static void endOfEdit() throws Exception {
		waitFor("the end of the last edit", new Callable<Boolean>() {
			public Boolean call() {
				return find(detail, JTextField.class).isEmpty();
			}
		});
	}

	/**
	 * Waits for any earlier edit to end, opens the name editor and types the name, then queues the
	 * confirm, because a refusal shows a modal message that the caller closes.
	 */
	static void rename(final String name) throws Exception {
		endOfEdit();
		onEdt(new Runnable() {
			public void run() {
				detail.startEditingAccountName();
			}
		});
		waitIdle();
		onEdt(new Runnable() {
			public void run() {
				find(detail, JTextField.class).get(0).setText(name);
			}
		});
		later(new Runnable() {
			public void run() {
				detail.confirmEditingAccountName();
			}
		});
	}

	@Test
	public void renameSavesAndRefusesBadNames() throws Exception {
		selectRecord(CONTACTS, "Bob");

		// Empty, too long and duplicate names are each refused with their own message; renaming to
		// the current name is accepted and changes nothing.
		rename("");
		assertTrue(closeMessage("Cannot edit").startsWith("Cannot save empty record name"));
		rename("Robert Alexander Longname-Smith");
		assertTrue(closeMessage("Cannot edit").contains("30 characters"));
		rename("Alice");
		assertEquals("A record named \"Alice\" already exists.", closeMessage("Duplicate record name"));
		rename("Bob");
		endOfEdit();
		assertEquals("Bob", nameLabel());

		// Start, type and cancel run in one EDT task; the label keeps the old name and nothing is
		// stored.
		onEdt(new Runnable() {
			public void run() {
				detail.startEditingAccountName();
				find(detail, JTextField.class).get(0).setText("Bobby");
				detail.cancelEditingAccountName();
			}
		});
		assertEquals("Bob", nameLabel());
		assertEquals(0, count("select count(*) from accounts where name='Bobby'"));

		// A real rename replaces the name in the list, keeps the record selected and keeps its
		// field values.
		rename("Robert");
		waitForRecord("Bob", false);
		waitForRecord("Robert", true);
		flushEdt();
		assertEquals("Robert", records.getSelectedValue());
		assertEquals(Arrays.asList("Phone=555-0102", "Age=41", "Birthday=02/11/1973", "Friend=No"), rows());
	}

	/**
	 * Queued so the test can close a rejection message; column 1 is the value column.
	 */
	static void setValue(final Object value, final int row) {
		later(new Runnable() {
			public void run() {
				table.setValueAt(value, row, 1);
			}
		});
	}

	@Test
	public void valuesAreEditedWithTheEditorOfTheirFormat() throws Exception {
		selectRecord(CONTACTS, "Carol & Dave");
		// The editor follows the field format, a text field for the first field and a combo box
		// for the yes/no field, and only the value column can be edited.
		assertTrue(table.getCellEditor(0, 1).getTableCellEditorComponent(table, "", false, 0, 1) instanceof JTextField);
		assertTrue(table.getCellEditor(3, 1).getTableCellEditorComponent(table, "Yes", false, 3, 1) instanceof JComboBox);
		assertTrue(table.isCellEditable(1, 1));
		assertTrue(!table.isCellEditable(1, 0));

		// A word in a number field is refused, and so are dates outside dd/mm/yyyy, including
		// 45/13/2010 with impossible day and month.
		setValue("forty", 1);
		assertEquals("Could not convert forty into \n a valid number.", closeMessage("Invalid number format"));
		setValue("2010-12-02", 2);
		assertTrue(closeMessage("Invalid date input").contains("use format dd/mm/yyyy"));
		setValue("45/13/2010", 2);
		assertTrue(closeMessage("Invalid date input").contains("use format dd/mm/yyyy"));
		// 42,5 is accepted and stored as 42.5, 02/12/2010 is stored as 201012020000, and No as 0,
		// while the table shows each in display form.
		setValue("42,5", 1);
		setValue("02/12/2010", 2);
		setValue("No", 3);
		waitIdle();

		// Read back from the database to compare the stored values with what the table shows.
		AccountData carol = Application.getInstance().getAccountsByGroupAndExactName(Globals.clientIdentifierDataTap, "g-contacts", "Carol & Dave", true).get(0);
		List<String> stored = new ArrayList<String>();
		for (AccountField f : carol.getFields()) {
			stored.add(f.getType() + "=" + f.getValue());
		}
		assertEquals(Arrays.asList("Phone=+39 555 0103", "Age=42.5", "Birthday=201012020000", "Friend=0"), stored);
		assertEquals(Arrays.asList("Phone=+39 555 0103", "Age=42.5", "Birthday=02/12/2010", "Friend=No"), rows());
	}

	static void newRecord() {
		later(new Runnable() {
			public void run() {
				frame.insertRecordAction.actionPerformed(null);
			}
		});
	}

	@Test
	public void newRecordTakesTheFirstFreeNameAndTheFormsFields() throws Exception {
		// New records are named after the form plus the lowest unused number: Expenses1, then
		// Expenses2, then Expenses1 again once the first is renamed. A new record has every form
		// field, each with a null value.
		selectRecord(EXPENSES, "Taxi");
		newRecord();
		waitForRecord("Expenses1", true);
		newRecord();
		waitForRecord("Expenses2", true);
		select("Expenses1");
		assertEquals(Arrays.asList("Amount=null", "Date=null", "Paid=null", "Notes=null"), rows());

		rename("Hotel");
		waitForRecord("Expenses1", false);
		newRecord();
		waitForRecord("Expenses1", true);
		// Names come back in sorted order.
		assertEquals(Arrays.asList("Expenses1", "Expenses2", "Hotel", "Lunch", "Taxi"), names(records.getModel()));
	}

	@Test
	public void deleteRemovesTheSelectedRecord() throws Exception {
		selectRecord(BOOKS, "Emma");
		// The record must leave both the list and the database.
		later(new Runnable() {
			public void run() {
				frame.deleteRecordAction.actionPerformed(null);
			}
		});
		waitForRecord("Emma", false);
		assertEquals(Arrays.asList("Dune"), names(records.getModel()));
		assertTrue(Application.getInstance().getAccountsByName(Globals.clientIdentifierDataTap, "Emma", false).isEmpty());
	}
}
