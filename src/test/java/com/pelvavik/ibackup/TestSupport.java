package com.pelvavik.ibackup;

import static org.junit.Assert.fail;

import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.sun.net.httpserver.HttpServer;

import com.pelvavik.uikit.ZebraJList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Helpers shared by the tests: a fresh data folder, the backup server joined to a main window,
 * the phone's requests from stubs/device, waiting for the event thread and the loader threads,
 * and answering the program's modal dialogs so that no test hangs.
 */
public class TestSupport {

	static String serverUrl;

	/**
	 * Serves the window's ServerHandler as Application.startBackupServer does, on a free port.
	 */
	public static void startServer(QuickBackup frame) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new ServerHandler(frame));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/** A request of the phone stand-in. */
	public static String device(String plist) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/device", plist)), "UTF-8");
	}

	/**
	 * Waits until the program has been idle for a moment: the server replies before it refreshes
	 * the window, and the refresh marks the program busy again.
	 */
	public static void waitIdle() throws Exception {
		waitFor("the program to be idle", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				if (Session.getInstance().isApplicationBusy()) {
					return false;
				}
				Thread.sleep(300);
				flushEdt();
				return !Session.getInstance().isApplicationBusy();
			}
		});
	}

	/**
	 * Posts a request as the phone does, once the program is idle again after the last one, and
	 * returns the reply, URL-decoded.
	 */
	public static String post(String body) throws Exception {
		waitIdle();
		return send(body);
	}

	public static String send(String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
		connection.setReadTimeout(30000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return URLDecoder.decode(read(connection.getInputStream()), "UTF-8");
	}

	/** Posts a request that opens the PIN dialog, answers it and returns the reply. */
	public static String postAnsweringPin(final String body, String pin) throws Exception {
		FutureTask<String> reply = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				return post(body);
			}
		});
		new Thread(reply).start();
		answerPin(pin);
		return reply.get(20, TimeUnit.SECONDS);
	}

	/** Backs up the stand-in's plist with the PIN already saved for the session. */
	public static void backUp(String plist) throws Exception {
		Session.getInstance().setPin("1234");
		String reply = post(device(plist));
		Session.getInstance().setPin(null);
		if (!reply.contains("Backup completed.")) {
			fail(reply);
		}
		waitIdle();
	}

	public static String reason(String reply) {
		return reply.replaceAll("(?s).*<key>reason</key><string>(.*?)</string>.*", "$1");
	}

	public static int count(String sql) throws Exception {
		Connection conn = Application.getInstance().openConnection();
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}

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

	/**
	 * Waits until the dialog with this title has fully opened, as a person sees it before pressing
	 * a button: the thread that shows it has entered its modal loop (a dialog hidden before that
	 * leaves the thread blocked), and the event queue has handled its shown event (which resets
	 * the option pane's value).
	 */
	public static JDialog waitForDialog(final String title) throws Exception {
		final JDialog[] dialog = new JDialog[1];
		waitFor("a dialog titled " + title + " to open", new Callable<Boolean>() {
			public Boolean call() {
				dialog[0] = findDialog(title);
				return dialog[0] != null && !dialogOpening();
			}
		});
		// The shown event is queued before the dialog releases the tree lock; run it.
		synchronized (dialog[0].getTreeLock()) {
		}
		flushEdt();
		return dialog[0];
	}

	/** True while a thread is in Dialog.show and has not yet entered the dialog's modal loop. */
	static boolean dialogOpening() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith("java.awt.WaitDispatchSupport")) {
					break;
				}
				if (frame.getClassName().equals("java.awt.Dialog") && frame.getMethodName().equals("show")) {
					return true;
				}
			}
		}
		return false;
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
	 * Closes the dialog with this title as its window's close button does.
	 */
	public static void closeWindow(String title) throws Exception {
		final JDialog dialog = waitForDialog(title);
		onEdt(new Runnable() {
			public void run() {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		});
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

	public static List<Object> names(ListModel model) {
		List<Object> ret = new ArrayList<Object>();
		for (int i = 0; i < model.getSize(); i++) {
			ret.add(model.getElementAt(i));
		}
		return ret;
	}

	/** Waits until the program is idle and the records list holds these names. */
	public static void waitForRecords(QuickBackup frame, final Object... expected) throws Exception {
		final ListModel records = find(frame.getContentPane(), ZebraJList.class).get(0).getModel();
		try {
			waitFor("records " + Arrays.asList(expected), new Callable<Boolean>() {
				public Boolean call() {
					return !Session.getInstance().isApplicationBusy() && names(records).equals(Arrays.asList(expected));
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", the list shows " + names(records) + " and the program is "
					+ Session.getInstance().getApplicationBusyOperationDescription());
		}
	}

	/** The groups pane shown: the component at the centre of the left pane. */
	public static Container groupsPane(QuickBackup frame) {
		Container leftPane = (Container) find(frame.getContentPane(), JSplitPane.class).get(0).getLeftComponent();
		Component c = ((BorderLayout) leftPane.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		return c instanceof Container ? (Container) c : new Container();
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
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
