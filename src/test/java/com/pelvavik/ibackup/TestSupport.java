package com.pelvavik.ibackup;

import static org.junit.Assert.fail;

import com.pelvavik.ibackup.app.Application;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Helpers shared by the tests: a fresh data folder, waiting for the event thread and the loader
 * threads, and answering the program's modal dialogs so that no test hangs.
 */
public class TestSupport {

	/**
	 * Points the program at a new, empty home folder and creates its database there.
	 */
	public static File freshDatabase() throws Exception {
		File home = Files.createTempDirectory("ibackup-test").toFile();
		System.setProperty("user.home", home.getPath());
		Application.getInstance().createDatabaseIfNeeded();
		return home;
	}

	public static void flushEdt() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			flushEdt();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("Timed out waiting for " + what);
	}

	public static JDialog findDialog(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
				return (JDialog) w;
			}
		}
		return null;
	}

	public static JDialog waitForDialog(final String title) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			JDialog dialog = findDialog(title);
			if (dialog != null) {
				return dialog;
			}
			Thread.sleep(50);
		}
		fail("No dialog titled " + title);
		return null;
	}

	/**
	 * Presses the given option of the dialog's option pane, which closes the dialog.
	 */
	public static void press(JDialog dialog, final int option) throws Exception {
		final JOptionPane pane = find(dialog, JOptionPane.class).get(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pane.setValue(option);
			}
		});
	}

	/**
	 * Waits for the message dialog with this title, presses OK and returns its message.
	 */
	public static String closeMessage(String title) throws Exception {
		JDialog dialog = waitForDialog(title);
		String message = String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
		press(dialog, JOptionPane.OK_OPTION);
		return message;
	}

	/**
	 * Waits for the PIN dialog, types the PIN and presses OK; a null PIN presses Cancel.
	 */
	public static void answerPin(String pin) throws Exception {
		JDialog dialog = waitForDialog(Globals.ENTER_PIN_TITLE);
		if (pin == null) {
			press(dialog, JOptionPane.CANCEL_OPTION);
		} else {
			find(dialog, JPasswordField.class).get(0).setText(pin);
			press(dialog, JOptionPane.OK_OPTION);
		}
	}

	/**
	 * Answers the PIN dialog from another thread while the calling thread runs the job that opens
	 * it.
	 */
	public static Thread answerPinLater(final String pin) {
		Thread t = new Thread() {
			public void run() {
				try {
					answerPin(pin);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return t;
	}

	public static <T> List<T> find(Container root, Class<T> type) {
		List<T> ret = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				ret.add(type.cast(c));
			}
			if (c instanceof Container) {
				ret.addAll(find((Container) c, type));
			}
		}
		return ret;
	}
}
