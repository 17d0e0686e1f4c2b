/*
 * Starts the whole program through its main method on a temporary home folder, with the server
 * port held by the test, and checks the window it opens. Main runs on its own thread so the test
 * can close the busy-network message it raises. Both tests then find the window among the open
 * frames instead of keeping a reference to it.
 */
package com.pelvavik.ibackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvavik.ibackup.RecordPanel.DetailInfoPanel;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.uikit.ZebraJList;

import java.awt.Frame;
import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainWindowTest {

	static File home;
	static String busyMessage;

	/**
	 * Starts the program as a user does, on a new data folder and with port 8080 already taken.
	 */
	@BeforeClass
	public static void startProgram() throws Exception {
		home = Files.createTempDirectory("ibackup-test").toFile();
		// user.home is redirected before the program starts, so the program creates its data
		// folder inside the temporary directory.
		System.setProperty("user.home", home.getPath());
		ServerSocket taken = new ServerSocket();
		try {
			// If something else already holds the port, the BindException is swallowed and taken
			// becomes null: the program sees a busy port either way, and only a socket this test
			// opened is closed later.
			taken.bind(new InetSocketAddress(Application.PORT));
		} catch (BindException alreadyTaken) {
			taken = null;
		}
		Thread start = new Thread() {
			public void run() {
				try {
					// The program's start class lies in the default package.
					Class.forName("iBackup").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		start.start();

		busyMessage = TestSupport.closeMessage("iBackup");
		// Waits at most ten seconds for main to return once its message has been closed.
		start.join(10000);
		if (taken != null) {
			taken.close();
		}
	}

	/**
	 * The window opens whole, the database is created and the busy network is reported.
	 */
	@Test
	public void startOpensMainWindowAndReportsBusyPort() throws Exception {
		assertTrue(busyMessage, busyMessage.startsWith("Network resources busy."));
		final QuickBackup frame = findMainWindow();
		assertTrue(frame.isShowing());
		assertTrue(new File(home, "iBackup/" + Globals.DatabaseFileName).exists());

		JToolBar toolbar = TestSupport.find(frame.getContentPane(), JToolBar.class).get(0);
		assertEquals("DataTap", TestSupport.find(toolbar, JComboBox.class).get(0).getSelectedItem());
		assertEquals(1, TestSupport.find(toolbar, SearchPanel.class).size());
		final JSplitPane panes = TestSupport.find(frame.getContentPane(), JSplitPane.class).get(0);
		// The left pane fills asynchronously, so it is polled until it holds a single component.
		TestSupport.waitFor("the groups pane", new Callable<Boolean>() {
			public Boolean call() {
				return ((java.awt.Container) panes.getLeftComponent()).getComponentCount() == 1;
			}
		});
		assertEquals(1, TestSupport.find(frame.getContentPane(), ZebraJList.class).size());
		assertEquals(1, TestSupport.find(frame.getContentPane(), DetailInfoPanel.class).size());
		StatusBarPanel statusBar = TestSupport.find(frame.getContentPane(), StatusBarPanel.class).get(0);
		assertEquals(Application.getInstance().getIPAddress(), statusBar.addressLabel.getText());
		assertTrue(TestSupport.find(statusBar, JLabel.class).size() >= 2);
	}

	@Test
	public void newRecordWithoutFormIsRefused() throws Exception {
		final QuickBackup frame = findMainWindow();
		TestSupport.waitIdle();
		// Queued with invokeLater because the action shows a modal message that closeMessage
		// closes; the row count then shows that nothing was inserted.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.insertRecordAction.actionPerformed(null);
			}
		});
		assertEquals("No form currently selected, select \na form and repeat command.", TestSupport.closeMessage("No form selected"));
		assertEquals(0, TestSupport.count("select count(*) from accounts"));
	}

	/**
	 * Frame.getFrames lists every frame the application has created, hidden ones included; the
	 * first QuickBackup found is returned.
	 */
	static QuickBackup findMainWindow() {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof QuickBackup) {
				return (QuickBackup) f;
			}
		}
		throw new AssertionError("no main window");
	}
}
