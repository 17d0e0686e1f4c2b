/*
 * Drives the CSV export and import bridges against a fresh database filled by two stub backups.
 * Each bridge runs on its own thread and blocks in the program's modal dialogs. The test thread
 * answers those dialogs through TestSupport and then joins or waits for idle before it checks the
 * result. The checks read the written file, the records in the database, the error report and the
 * progress text. All tests share one window, server and database, so what one import or wipe
 * leaves behind is what later tests see.
 */
package com.pelvavik.ibackup.importexport;

import static com.pelvavik.ibackup.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.InfiniteProgressPanel2;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.platform.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CSV export and import through the bridges that the File menu starts. The file dialogs are
 * native, so the bridges here return the file instead; the program's own dialogs are answered.
 */
public class CsvTest {

	/**
	 * One main window for the class; the bridges use it as their owner and read its glass pane.
	 */
	static QuickBackup frame;
	/**
	 * Temporary home folder that freshDatabase created; every CSV, error log and missing file in
	 * these tests lives here.
	 */
	static File dir;

	/**
	 * Runs once: a new home and database, the window with the backup server, then one stub backup
	 * for each client so both have records to export.
	 */
	@BeforeClass
	public static void startProgram() throws Exception {
		dir = freshDatabase();
		frame = new QuickBackup(Platform.PLATFORM);
		startServer(frame);
		backUp("datatap_backup.plist");
		backUp("accounts_backup.plist");
	}

	@Before
	public void idle() throws Exception {
		// A bridge or refresh left over from the previous test would keep the program busy and
		// could open a dialog the next test does not expect.
		waitIdle();
	}

	static File file(String name) {
		return new File(dir, name);
	}

	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8);
	}

	static void write(File f, String... lines) throws Exception {
		Files.write(f.toPath(), Arrays.asList(lines), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Answers a separator dialog: the separator button, then the index of each combo box. */
	static void answerParams(String title, String separator, int... combos) throws Exception {
		JDialog dialog = waitForDialog(title);
		for (AbstractButton b : find(dialog, AbstractButton.class)) {
			if (b.getText().equals(separator)) {
				b.setSelected(true);
			}
		}
		List<JComboBox> boxes = find(dialog, JComboBox.class);
		for (int i = 0; i < combos.length; i++) {
			boxes.get(i).setSelectedIndex(combos[i]);
		}
		press(dialog, JOptionPane.OK_OPTION);
	}

	/**
	 * The selection copies the session's current group and record at call time, so a test must
	 * change the selection before calling this.
	 */
	static Thread export(final int client, final File to) {
		final ExportSelection selection = new ExportSelection();
		selection.setClientIdentifier(client);
		selection.setGroup(Session.getInstance().getSelectedEntities().getGroup());
		selection.setAccount(Session.getInstance().getSelectedEntities().getAccount());
		// Overriding the path getter skips the native file chooser and writes straight to the
		// given file.
		final ExportBridge bridge = client == Globals.clientIdentifierAccounts ? new ExportBridgeAccounts(frame) {
			protected String getExportFilePath() {
				return to.getPath();
			}
		} : new ExportBridgeDataTap(frame) {
			protected String getExportFilePath() {
				return to.getPath();
			}
		};
		// The export runs off the test thread because it blocks in modal dialogs that the caller
		// must answer.
		Thread t = new Thread() {
			public void run() {
				bridge.exportToFile(selection);
			}
		};
		t.start();
		return t;
	}

	/**
	 * The returned bridge is itself a thread and is started here; both subclasses take their input
	 * and error log paths from the arguments instead of file dialogs.
	 */
	static ImportBridge importer(int client, final File from, final File errors) {
		InfiniteProgressPanel2 progress = (InfiniteProgressPanel2) frame.getGlassPane();
		ImportBridge bridge = client == Globals.clientIdentifierAccounts ? new ImportBridgeAccounts(frame, progress) {
			protected String getImportFilePath() {
				return from.getPath();
			}

			protected String getErrorLogFilePath() {
				return errors.getPath();
			}
		} : new ImportBridgeDataTap(frame, progress) {
			protected String getImportFilePath() {
				return from.getPath();
			}

			protected String getErrorLogFilePath() {
				return errors.getPath();
			}
		};
		bridge.start();
		return bridge;
	}

	/** The last text the progress glass pane showed. */
	static String progressText() throws Exception {
		// Read by reflection so that a test can check the last progress message after the glass
		// pane is hidden.
		java.lang.reflect.Field text = InfiniteProgressPanel2.class.getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(frame.getGlassPane());
	}

	static String counter() throws Exception {
		// The wrong PIN counter is stored as a setting of the iAccounts client and read back as
		// text.
		return Application.getInstance().getSettingValue(Globals.clientIdentifierAccounts, Application.SETTINGS_WRONG_PIN_COUNTER);
	}

	/**
	 * Flattens each record to "group/name type=value ..." in the order the sort returns, so that
	 * whole lists can be compared.
	 */
	static List<String> records(int client) throws Exception {
		List<String> ret = new ArrayList<String>();
		for (AccountData a : Application.getInstance().getAccountsSortedByGroup(client, true)) {
			StringBuffer sb = new StringBuffer(Application.getInstance().getGroupDescription(client, a.getGroupIdentifier()) + "/" + a.getName());
			for (AccountField f : a.getFields()) {
				sb.append(" " + f.getType() + "=" + f.getValue());
			}
			ret.add(sb.toString());
		}
		return ret;
	}

	@Test
	public void iAccountsExportNeedsThePinAndWritesDecryptedValues() throws Exception {
		File csv = file("accounts.csv");
		Thread t = export(Globals.clientIdentifierAccounts, csv);
		// A wrong PIN gives no file, and the counter goes from 0 to 1.
		answerPin("0000");
		t.join(20000);
		assertFalse(csv.exists());
		assertEquals("1", counter());

		t = export(Globals.clientIdentifierAccounts, csv);
		// The right PIN resets the counter to 0. Because the card number contains a comma,
		// choosing the comma separator brings up the warning before the file is written.
		answerPin("1234");
		answerParams(Globals.CONFIGURE_FILE_EXPORT, "Comma ,", 0);
		assertTrue(closeMessage("Warning").startsWith("Some exported records already contained the \n selected separator."));
		t.join(20000);

		assertEquals("0", counter());
		List<String> lines = lines(csv);
		assertEquals("Group Name,Record Name,User,Password,Web site", lines.get(0));
		assertEquals("Bank & Cards,Visa,4000 1234, exp 12/12,0815,", lines.get(1));
		assertTrue(lines.toString(), lines.contains("Mail,Work mail,robert,Winter2010,"));
		// One header line plus one line for each stored record.
		assertEquals(count("select count(*) from accounts where clientIdentifier=2") + 1, lines.size());
	}

	@Test
	public void dataTapExportWritesEachFormsRecordsUnderATitle() throws Exception {
		File csv = file("datatap.csv");
		Thread t = export(Globals.clientIdentifierDataTap, csv);
		answerParams(Globals.CONFIGURE_FILE_EXPORT, "Semi-colon ;", 0);
		t.join(20000);

		List<String> lines = lines(csv);
		// Each form starts with a line holding a single space and a "Form:" title line, followed
		// by its records.
		assertEquals(Arrays.asList(" ", "Form: Books", "Dune;Frank Herbert;412;1", "Emma;Jane Austen;474;0", " ", "Form: Contacts"), lines.subList(0, 6));
		assertTrue(lines.toString(), lines.contains("Alice;555-0101;34;19800315;1"));
		assertTrue(lines.toString(), lines.contains("Taxi;23.50;20101202;1;Airport <-> office"));
		assertTrue(lines.toString(), lines.contains("Lunch;12;20101203;0;"));
	}

	/** Under "All Records" no group entry is offered, and the record entry comes second. */
	@Test
	public void exportOfTheSelectedRecordAlone() throws Exception {
		Session.getInstance().getSelectedEntities().setGroup(new GroupData());
		Session.getInstance().getSelectedEntities().setAccount(Application.getInstance().getAccountsByName(Globals.clientIdentifierAccounts, "Visa", true).get(0));
		File csv = file("visa.csv");
		Thread t = export(Globals.clientIdentifierAccounts, csv);
		answerPin("1234");
		answerParams(Globals.CONFIGURE_FILE_EXPORT, "Semi-colon ;", 1);
		t.join(20000);

		List<String> lines = lines(csv);
		assertEquals(lines.toString(), 2, lines.size());
		assertTrue(lines.get(1), lines.get(1).startsWith("Bank & Cards;Visa;"));
	}

	/** Closing a parameters dialog with its window's close button cancels the job. */
	@Test
	public void closedParamsDialogsCancel() throws Exception {
		// Closing each parameters dialog must end the thread. The import source closed.csv is
		// never written, which shows the cancelled export created nothing and the imports stopped
		// at their dialogs.
		Thread t = export(Globals.clientIdentifierDataTap, file("closed.csv"));
		closeWindow(Globals.CONFIGURE_FILE_EXPORT);
		t.join(20000);
		assertFalse(t.isAlive());
		waitIdle();
		t = importer(Globals.clientIdentifierAccounts, file("closed.csv"), file("errors.txt"));
		closeWindow(Globals.CONFIGURE_ACCOUNTS_FILE_IMPORT);
		t.join(20000);
		assertFalse(t.isAlive());
		waitIdle();
		t = importer(Globals.clientIdentifierDataTap, file("closed.csv"), file("errors.txt"));
		closeWindow(Globals.CONFIGURE_DATATAP_FILE_IMPORT);
		t.join(20000);
		assertFalse(t.isAlive());
		assertFalse(file("closed.csv").exists());
	}

	@Test
	public void iAccountsImportCreatesGroupsAndSkipsOrMergesDuplicates() throws Exception {
		File csv = file("import.csv");
		// Gmail already exists from the backup. The padded password " newpass " and the empty user
		// let the merge step show trimming and which fields it keeps.
		write(csv, "Group;Record;User;Password", "Mail;Gmail;; newpass ", "Home;Router;admin;s3cret");

		importer(Globals.clientIdentifierAccounts, csv, file("errors.txt"));
		// With skip, the existing Gmail keeps all its backed up values, and only Router is added
		// under a new Home group.
		answerParams(Globals.CONFIGURE_ACCOUNTS_FILE_IMPORT, "Semi-colon ;", ImportParams.SkipDuplicates);
		waitForRecords(frame, "Gmail", "Router", "Visa", "Work mail", "Yahoo");
		assertFalse(frame.getGlassPane().isVisible());
		// The header line counts too: three lines in the file give "3 of 3".
		assertEquals("Importing line 3 of 3...", progressText());
		List<String> records = records(Globals.clientIdentifierAccounts);
		assertTrue(records.toString(), records.contains("Home/Router User=admin Password=s3cret"));
		assertTrue(records.toString(), records.contains("Mail/Gmail User=bob@example.com Password=p&ss<w>rd+1 Web site=https://mail.example.com"));
		String home = Application.getInstance().getGroupsByExactDescription(Globals.clientIdentifierAccounts, "Home").get(0).getIdentifier();
		// A group made by an import is tagged "_imported_" in extra1, which links it to the super
		// group described as "Imported".
		assertEquals("_imported_", Application.getInstance().getGroup(Globals.clientIdentifierAccounts, home, false).getExtra1());
		assertEquals("Imported", Application.getInstance().getSuperGroup(Globals.clientIdentifierAccounts, "_imported_").getDescription());

		waitIdle();
		importer(Globals.clientIdentifierAccounts, csv, file("errors.txt"));
		// Merging updates Gmail's password to the trimmed "newpass" while the empty user field
		// leaves the user unchanged. Router is matched by name, so no second copy is added.
		answerParams(Globals.CONFIGURE_ACCOUNTS_FILE_IMPORT, "Semi-colon ;", ImportParams.MergeDuplicates);
		waitIdle();
		records = records(Globals.clientIdentifierAccounts);
		assertTrue(records.toString(), records.contains("Mail/Gmail User=bob@example.com Password=newpass Web site=https://mail.example.com"));
		assertEquals(1, count("select count(*) from accounts where name='Router'"));
	}

	@Test
	public void dataTapImportConvertsValuesAndRefusesBadLines() throws Exception {
		File csv = file("contacts.csv");
		write(csv, "Eve|555-0105|27|19970505|1", "Alice|555-0000|35|19800315|0", "Zoe|555-0106");
		importer(Globals.clientIdentifierDataTap, csv, file("errors.txt"));
		// The first combo at index 1 puts the lines into the Contacts form, as the record paths
		// below show; the second picks how duplicates are handled.
		answerParams(Globals.CONFIGURE_DATATAP_FILE_IMPORT, "Pipe |", 1, ImportParams.SkipDuplicates);
		waitIdle();
		assertEquals("Importing line 3 of 3...", progressText());
		List<String> records = records(Globals.clientIdentifierDataTap);
		// A date such as 19970505 is stored with four zeros appended, 199705050000. A line with
		// only two values, like Zoe's, leaves the other fields null.
		assertTrue(records.toString(), records.contains("Contacts/Eve Phone=555-0105 Age=27 Birthday=199705050000 Friend=1"));
		assertTrue(records.toString(), records.contains("Contacts/Alice Phone=555-0101 Age=34 Birthday=198003150000 Friend=1"));
		assertTrue(records.toString(), records.contains("Contacts/Zoe Phone=555-0106 Age=null Birthday=null Friend=null"));

		importer(Globals.clientIdentifierDataTap, csv, file("errors.txt"));
		// The same file with merge now replaces the values of the existing Alice record with the
		// file's values.
		answerParams(Globals.CONFIGURE_DATATAP_FILE_IMPORT, "Pipe |", 1, ImportParams.MergeDuplicates);
		waitIdle();
		records = records(Globals.clientIdentifierDataTap);
		assertTrue(records.toString(), records.contains("Contacts/Alice Phone=555-0000 Age=35 Birthday=198003150000 Friend=0"));

		File bad = file("bad.csv");
		File errors = file("errors.txt");
		// Frank's line is valid, but the two bad lines make the whole import refused, so Frank is
		// never stored.
		write(bad, "Frank|555-0107|40|19860606|1", "Gina|555-0108|forty|19850505|1", "Hal|555-0109|33|1985-05-05|0|extra|more");
		importer(Globals.clientIdentifierDataTap, bad, errors);
		answerParams(Globals.CONFIGURE_DATATAP_FILE_IMPORT, "Pipe |", 1, ImportParams.SkipDuplicates);
		assertTrue(closeMessage("Error").startsWith("Cannot import data, errors found"));
		waitIdle();
		assertEquals(0, count("select count(*) from accounts where name='Frank'"));
		String report = new String(Files.readAllBytes(errors.toPath()), "UTF-8");
		// The report numbers lines from 0, so Gina, the second line of the file, is listed as 1
		// and Hal as 2.
		assertTrue(report, report.contains("1: Gina|555-0108|forty|19850505|1 (Could not convert value forty into number format.)"));
		assertTrue(report, report.contains("2: Hal|555-0109|33|1985-05-05|0|extra|more (Fields count does not match the number of fields in form Contacts.)"));
	}

	@Test
	public void importAndExportNeedAPairedApp() throws Exception {
		// With no saved DataTap password, both bridges stop at the pairing message before any file
		// work. The finally block restores the password for the tests that follow.
		Application.getInstance().insertOrUpdateSetting(Globals.clientIdentifierDataTap, Application.SETTINGS_PASSWORD, null);
		try {
			export(Globals.clientIdentifierDataTap, file("unpaired.csv"));
			assertTrue(closeMessage("iBackup Pairing Required").contains("before exporting a CSV file"));
			waitIdle();
			importer(Globals.clientIdentifierDataTap, file("unpaired.csv"), file("errors.txt"));
			assertTrue(closeMessage("iBackup Pairing Required").contains("before importing a CSV file"));
			assertFalse(file("unpaired.csv").exists());
		} finally {
			Application.getInstance().insertOrUpdateSetting(Globals.clientIdentifierDataTap, Application.SETTINGS_PASSWORD, "1234");
		}
		assertEquals("1234", Application.getInstance().getSavedPIN(Globals.clientIdentifierDataTap));
	}

	@Test
	public void exportedAccountsImportBackTheSameRecords() throws Exception {
		List<String> before = records(Globals.clientIdentifierAccounts);
		File csv = file("roundtrip.csv");
		Thread t = export(Globals.clientIdentifierAccounts, csv);
		answerPin("1234");
		answerParams(Globals.CONFIGURE_FILE_EXPORT, "Semi-colon ;", 0);
		t.join(20000);

		// Wiping the client and importing the export back must rebuild the same records, groups
		// and field values, in the same order.
		Application.getInstance().wipeOffClientDatabaseContent(Globals.clientIdentifierAccounts);
		assertEquals(0, count("select count(*) from accounts where clientIdentifier=2"));
		importer(Globals.clientIdentifierAccounts, csv, file("errors.txt"));
		answerParams(Globals.CONFIGURE_ACCOUNTS_FILE_IMPORT, "Semi-colon ;", ImportParams.SkipDuplicates);
		waitIdle();

		assertEquals(before, records(Globals.clientIdentifierAccounts));
	}
}
