/*
 * Drives one shared main window through switching client apps in the combo box, choosing groups
 * and forms in the left pane, searching, closing, and the Help menu actions, on a fresh database
 * filled by two backups. The static fields are set once in startProgram, so each test starts from
 * the app and selection the previous one left. chooseApp and groupsList wait for the window to
 * settle before anything is asserted. Two tests skip the window: they build their own
 * AccountsListModel, unhook it from the NotificationCenter, and drive LoaderAccounts directly so
 * that only the loader under test can change the model.
 */
package com.pelvavik.ibackup;

import static com.pelvavik.ibackup.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListItem;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.platform.Platform;
import com.pelvavik.uikit.ZebraJList;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window's jobs, on a database filled through the phone stand-in.
 */
public class MainWindowJobsTest {

	/**
	 * Shared by all tests; the combo box and the records list are the first of their type in the
	 * content pane.
	 */
	static QuickBackup frame;
	static JComboBox apps;
	static ZebraJList records;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Order as written: a fresh database, then the window, then its server, then the two
		// backups whose records the tests below expect.
		freshDatabase();
		frame = new QuickBackup(Platform.PLATFORM);
		startServer(frame);
		backUp("datatap_backup.plist");
		backUp("accounts_backup.plist");
		apps = find(frame.getContentPane(), JComboBox.class).get(0);
		records = find(frame.getContentPane(), ZebraJList.class).get(0);
	}

	static void waitForRecords(Object... expected) throws Exception {
		TestSupport.waitForRecords(frame, expected);
	}

	/**
	 * Selecting the index that is already selected fires no change, so the other of indices 0 and
	 * 1 is chosen first; asking for 1 while 1 is shown selects 0 and then 1.
	 */
	static void chooseApp(final int index) throws Exception {
		if (apps.getSelectedIndex() == index) {
			chooseApp(1 - index);
		}
		waitIdle();
		// One-element array lets the anonymous Runnable hand back a value that the caller reads
		// after invokeAndWait returns.
		final int[] sizeRightAfter = { -1 };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				apps.setSelectedIndex(index);
				// Read in the same EDT task as the selection, so it sees the model right after the
				// switch, before any loader can refill it.
				sizeRightAfter[0] = records.getModel().getSize();
			}
		});
		assertEquals("the records list empties on the app switch", 0, sizeRightAfter[0]);
	}

	static Container groupsPane() {
		return TestSupport.groupsPane(frame);
	}

	/**
	 * Polls until the groups pane holds exactly one JList backed by a GroupsListModel, then looks
	 * it up again, because the callable does not keep what it found.
	 */
	static JList groupsList() throws Exception {
		waitFor("the iAccounts groups list", new Callable<Boolean>() {
			public Boolean call() {
				List<JList> lists = find(groupsPane(), JList.class);
				return lists.size() == 1 && lists.get(0).getModel() instanceof GroupsListModel;
			}
		});
		return find(groupsPane(), JList.class).get(0);
	}

	/**
	 * Read off the EDT; callers only read it after waitForRecords has seen the list settle.
	 */
	static String status() {
		return find(frame.getContentPane(), StatusBarPanel.class).get(0).statusLabel.getText();
	}

	@Test
	public void iAccountsGroupsListAndGroupSelection() throws Exception {
		chooseApp(1);
		final JList groups = groupsList();
		waitForRecords("Gmail", "Visa", "Work mail", "Yahoo");
		assertEquals(Arrays.asList((Object) "All Records", "Bank & Cards", "Mail"), names(groups.getModel()));
		assertEquals(0, groups.getSelectedIndex());
		assertEquals("4 records in All Records", status());
		// Asks the renderer directly for row 2, not selected and without focus, and checks that
		// the returned JLabel carries an icon.
		JLabel row = (JLabel) groups.getCellRenderer().getListCellRendererComponent(groups, "Mail", 2, false, false);
		assertNotNull(row.getIcon());
		row = (JLabel) groups.getCellRenderer().getListCellRendererComponent(groups, "Bank & Cards", 1, false, false);
		assertNotNull("a group whose icon this program lacks gets the generic one", row.getIcon());

		// The selection is made on the EDT and waited for; waitForRecords then polls until the
		// reload has finished.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				groups.setSelectedIndex(2);
			}
		});
		waitForRecords("Gmail", "Work mail", "Yahoo");
		assertEquals("3 records in Mail", status());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				groups.setSelectedIndex(0);
			}
		});
		// Selecting index 0 again brings back all four records of the group shown by default.
		waitForRecords("Gmail", "Visa", "Work mail", "Yahoo");
	}

	@Test
	public void dataTapFormsBySuperGroupAndFirstFormSelected() throws Exception {
		chooseApp(0);
		waitForRecords("Dune", "Emma");
		waitFor("the DataTap source list", new Callable<Boolean>() {
			public Boolean call() {
				return find(groupsPane(), JTree.class).size() == 1;
			}
		});
		JTree tree = find(groupsPane(), JTree.class).get(0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < tree.getRowCount(); i++) {
			Object row = ((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject();
			// Tree rows are either a SourceListCategory, which is a super group, or a
			// SourceListItem, which is a form; items get a two-space indent so the expected list
			// shows the nesting.
			rows.add(row instanceof SourceListCategory ? ((SourceListCategory) row).getText() : "  " + ((SourceListItem) row).getText());
		}
		assertEquals(Arrays.asList("Home", "  Books", "  Contacts", "Office", "  Expenses"), rows);
		// The first form under the first category is the one selected after the switch, and the
		// status bar names it.
		assertEquals("  Books", rows.get(tree.getMinSelectionRow()));
		assertEquals("2 records in Books", status());
	}

	/**
	 * Selecting a DataTap form reloads the list twice in a row; a loader replaced before its
	 * thread starts must add nothing.
	 */
	@Test
	public void loaderReplacedBeforeItStartsAddsNothing() throws Exception {
		AccountsListModel model = new AccountsListModel();
		// Unhooked from both notifications so that only the loader built here can change this
		// model.
		NotificationCenter.getInstance().removePropertyChangeListener(NotificationCenter.accountsListContentFilter, model);
		NotificationCenter.getInstance().removePropertyChangeListener(NotificationCenter.currentClientIdentifier, model);
		LoaderAccounts replaced = new LoaderAccounts(Globals.clientIdentifierDataTap, "g-books", null, model);
		// Interrupting before start puts the loader in the state it has when a second reload
		// replaces it before it runs.
		replaced.interrupt();
		replaced.start();
		// join waits at most ten seconds; flushEdt then lets pending EDT work finish before the
		// size is read.
		replaced.join(10000);
		flushEdt();
		assertEquals(0, model.getSize());
	}

	/** Switching the app stops the loader of the previous app's records. */
	@Test
	public void clientChangeStopsTheRunningLoader() throws Exception {
		final AccountsListModel model = new AccountsListModel();
		NotificationCenter.getInstance().removePropertyChangeListener(NotificationCenter.accountsListContentFilter, model);
		NotificationCenter.getInstance().removePropertyChangeListener(NotificationCenter.currentClientIdentifier, model);
		final LoaderAccounts[] loader = new LoaderAccounts[1];
		waitIdle();
		// Both events are sent in one EDT task, so the client change arrives while the loader just
		// started is still the model's current one.
		onEdt(new Runnable() {
			public void run() {
				AccountsListContentFilter filter = new AccountsListContentFilter();
				filter.setClientIdentifier(Globals.clientIdentifierDataTap);
				filter.setGroupIdentifier("g-books");
				model.propertyChange(new PropertyChangeEvent(this, NotificationCenter.accountsListContentFilter, null, filter));
				// Captured before the client-change event so the test can join that exact thread
				// afterwards.
				loader[0] = model.loader;
				model.propertyChange(new PropertyChangeEvent(this, NotificationCenter.currentClientIdentifier, null, Globals.clientIdentifierAccounts));
			}
		});
		loader[0].join(10000);
		waitIdle();
		assertEquals(0, model.getSize());
	}

	@Test
	public void searchNarrowsTheGroupsRecordsByName() throws Exception {
		chooseApp(1);
		final JList groups = groupsList();
		waitForRecords("Gmail", "Visa", "Work mail", "Yahoo");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				groups.setSelectedIndex(2);
			}
		});
		waitForRecords("Gmail", "Work mail", "Yahoo");

		final SearchPanel search = find(frame.getContentPane(), SearchPanel.class).get(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// "MA" matches two of the three names in the group, so the search matches names
				// without regard to case and only within the selected group.
				search.textField.setText("MA");
			}
		});
		waitForRecords("Gmail", "Work mail");
		assertEquals("2 records in Mail", status());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Clearing the text brings back the whole selected group, not every record of the
				// app.
				search.textField.setText("");
			}
		});
		waitForRecords("Gmail", "Work mail", "Yahoo");
	}

	@Test
	public void closingTheWindowSavesItsBoundsAndTheApp() throws Exception {
		chooseApp(1);
		groupsList();
		waitIdle();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// DO_NOTHING_ON_CLOSE keeps the shared frame open for the other tests, while the
				// dispatched WINDOW_CLOSING still runs the window's closing listeners.
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.setBounds(40, 30, 700, 600);
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});

		// The app chosen before closing is the one reported for the next start.
		assertEquals(Globals.clientIdentifierAccounts, frame.getClientIdentifierAtStartup());
		JFrame next = new JFrame();
		WindowSaver.loadMainFrameSizeAndLocation(next);
		// A new frame loaded from the saved bounds must match the closed frame's screen location
		// and size; the width is also kept as a string preference.
		assertEquals(new Rectangle(frame.getLocationOnScreen(), frame.getSize()), next.getBounds());
		assertEquals("700", Application.getInstance().getPrefsValue(Globals.MainFrameWidth));
	}

	@Test
	public void helpMenu() throws Exception {
		// invokeLater, not invokeAndWait, because each action opens a modal dialog that would
		// block until closed, and the test closes it from this thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.aboutAction.actionPerformed(null);
			}
		});
		waitFor("the About box", new Callable<Boolean>() {
			public Boolean call() {
				return frame.aboutBox != null && frame.aboutBox.isShowing();
			}
		});
		List<String> texts = new ArrayList<String>();
		for (JLabel label : find(frame.aboutBox.getContentPane(), JLabel.class)) {
			texts.add(label.getText());
		}
		assertTrue(texts.toString(), texts.contains("Version 2.4.2"));

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.submitBugAction.actionPerformed(null);
			}
		});
		assertTrue(closeMessage("Submit Issue or Bug").startsWith("Please write to support@helpdesk.example"));

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.onlineHelpAction.actionPerformed(null);
			}
		});
		// On the system the test runs on, the online help action ends in the unsupported-OS
		// message.
		assertEquals("This operating system is not supported.", closeMessage("Unsupported OS"));
	}
}
