/*
 * Posts sync requests read from plist files to the program's server, which runs ServerHandler
 * against a live main window, then checks the replies, the database rows and the window. A second
 * local HTTP server collects the diagnostic reports the program sends; its address goes in through
 * the ibackup.diagnosticsUrl property. Before each test the session PIN and that queue are
 * cleared, so each request's PIN is either typed into the dialog by postAnsweringPin or set on
 * Session beforehand. All tests share one database and often back up again to start from known
 * records.
 */
package com.pelvavik.ibackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelvavik.ibackup.TestSupport.*;

import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.sync.ProtocolResponse;
import com.pelvavik.platform.Platform;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Container;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JSplitPane;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The phone's requests, taken from the stand-in in stubs/device, posted to a server that joins
 * ServerHandler to the main window as Application.startBackupServer does.
 */
public class SyncServerTest {

	static QuickBackup frame;
	/**
	 * Filled by the diagnostics server's thread and drained by tests with a timeout, hence a
	 * blocking queue.
	 */
	static LinkedBlockingQueue<String> diagnostics = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void startProgram() throws Exception {
		TestSupport.freshDatabase();
		frame = new QuickBackup(Platform.PLATFORM);
		TestSupport.startServer(frame);

		// Port 0 picks a free port; the handler queues the method and the URL-decoded body.
		HttpServer diagnosticsServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		diagnosticsServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					diagnostics.add(exchange.getRequestMethod() + " " + URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8"));
					// A length of -1 sends the 200 status with no response body.
					exchange.sendResponseHeaders(200, -1);
					exchange.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		diagnosticsServer.start();
		System.setProperty("ibackup.diagnosticsUrl", "http://localhost:" + diagnosticsServer.getAddress().getPort() + "/dr.php");
	}

	@Before
	public void forgetPin() throws Exception {
		// Cleared so each test decides for itself how its PIN is supplied.
		Session.getInstance().setPin(null);
		diagnostics.clear();
	}

	@Test
	public void accountsBackupStoresEncryptedDataAndShowsTheRecords() throws Exception {
		String reply = postAnsweringPin(device("accounts_backup.plist"), "1234");

		assertTrue(reply, reply.contains("<key>result</key><string>success</string>"));
		assertEquals("Backup completed.", reason(reply));
		assertEquals(3, count("select count(*) from field_types where clientIdentifier=2"));
		assertEquals(2, count("select count(*) from super_groups where clientIdentifier=2"));
		assertEquals(5, count("select count(*) from group_fields where clientIdentifier=2"));
		// No stored field value holds the backed-up user name in plain text, so values are kept
		// encrypted and only decrypted when read through Application.
		assertEquals(0, count("select count(*) from account_fields where value like '%bob%'"));
		List<AccountData> accounts = Application.getInstance().getAccounts(Globals.clientIdentifierAccounts, true);
		assertEquals(4, accounts.size());
		assertEquals("Gmail", accounts.get(0).getName());
		assertEquals("p&ss<w>rd+1", accounts.get(0).getFields().get(1).getValue());
		assertEquals("Bank & Cards", Application.getInstance().getGroupDescription(Globals.clientIdentifierAccounts, "g-bank"));
		assertEquals("1234", Application.getInstance().getSavedPIN(Globals.clientIdentifierAccounts));

		// A backup also switches the window to the client it came from.
		waitForRecords(frame, "Gmail", "Visa", "Work mail", "Yahoo");
		assertEquals("iAccounts", find(frame.getContentPane(), JComboBox.class).get(0).getSelectedItem());
	}

	@Test
	public void pinOutcomesOfABackup() throws Exception {
		backUp("accounts_backup.plist");
		// The changed name makes a backup that got through detectable: it must stay absent after
		// every refused attempt.
		final String changed = device("accounts_backup.plist").replace("<string>Yahoo</string>", "<string>Hotmail</string>");

		assertEquals(com.pelvavik.ibackup.sync.Protocol.WrongPinReason, reason(postAnsweringPin(changed, "9999")));
		assertEquals(com.pelvavik.ibackup.sync.Protocol.WrongPinReason, reason(postAnsweringPin(changed, null)));
		FutureTask<String> closed = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				return post(changed);
			}
		});
		// The post runs on its own thread because it waits on the PIN dialog that this thread
		// closes; get limits the wait to 20 seconds.
		new Thread(closed).start();
		closeWindow(Globals.ENTER_PIN_TITLE);
		assertEquals(com.pelvavik.ibackup.sync.Protocol.WrongPinReason, reason(closed.get(20, TimeUnit.SECONDS)));
		// A request whose pin is none gets the no-PIN reason instead of the wrong-PIN one.
		assertEquals(com.pelvavik.ibackup.sync.Protocol.NoPinReason, reason(post(changed.replace("<key>pin</key><string>1234</string>", "<key>pin</key><string>none</string>"))));
		assertEquals(0, count("select count(*) from accounts where name='Hotmail'"));

		// With the PIN held by the session no dialog opens; the new name is stored and the count
		// stays at 4, so the record was updated, not added.
		Session.getInstance().setPin("1234");
		assertEquals("Backup completed.", reason(post(changed)));
		assertEquals(1, count("select count(*) from accounts where name='Hotmail'"));
		assertEquals(4, count("select count(*) from accounts where clientIdentifier=2"));
	}

	@Test
	public void failedBackupIsRolledBack() throws Exception {
		backUp("accounts_backup.plist");
		Session.getInstance().setPin("1234");
		// The same file carries a valid name change and a position that is not a number; the
		// failure must undo the name change as well.
		String broken = device("accounts_backup.plist").replace("<string>Yahoo</string>", "<string>Hotmail</string>")
				.replace("<key>position</key><string>1</string>\n\t\t\t<key>extra1</key>", "<key>position</key><string>first</string>\n\t\t\t<key>extra1</key>");

		String reply = post(broken);

		assertTrue(reply, reply.contains("<string>failure</string>"));
		assertEquals(1, count("select count(*) from accounts where name='Yahoo'"));
		assertEquals(0, count("select count(*) from accounts where name='Hotmail'"));
		assertEquals(2, count("select count(*) from groups where clientIdentifier=2"));
	}

	@Test
	public void accountsRestoreRepliesDecryptedDataAndPostsDiagnostics() throws Exception {
		backUp("accounts_backup.plist");

		String reply = postAnsweringPin(device("accounts_restore.plist"), "1234");

		assertEquals("Restore completed.", reason(reply));
		assertTrue(reply, reply.contains("<key>fieldTypes</key><array><string>User</string><string>Password</string><string>Web site</string></array>"));
		assertTrue(reply, reply.contains("<key>description</key><string>Work</string>"));
		assertTrue(reply, reply.contains("<key>description</key><string>Bank &amp; Cards</string>"));
		// Decrypted values go back XML-escaped, with + written as a numeric character reference.
		assertTrue(reply, reply.contains("<key>value</key><string>p&amp;ss&lt;w&gt;rd&#043;1</string>"));
		// Waits up to 20 seconds for the restore's report, which the diagnostics handler has
		// already URL-decoded.
		String posted = diagnostics.poll(20, TimeUnit.SECONDS);
		assertTrue(posted, posted.startsWith("POST data=<?xml") && posted.contains("Restore completed."));

		assertEquals(com.pelvavik.ibackup.sync.Protocol.WrongPinReason, reason(postAnsweringPin(device("accounts_restore.plist"), "4321")));
	}

	@Test
	public void dataTapBackupInsertsUpdatesAndRemovesDeleted() throws Exception {
		String reply = postAnsweringPin(device("datatap_backup.plist"), "1234");

		assertEquals("Backup completed.", reason(reply));
		assertEquals(2, count("select count(*) from super_groups where clientIdentifier=1"));
		assertEquals(14, count("select count(*) from group_fields where clientIdentifier=1"));
		assertEquals(4, count("select count(*) from group_orderbyspecs where clientIdentifier=1"));
		assertEquals(7, count("select count(*) from accounts where clientIdentifier=1"));
		waitForRecords(frame, "Dune", "Emma");
		assertEquals("DataTap", find(frame.getContentPane(), JComboBox.class).get(0).getSelectedItem());

		Session.getInstance().setPin("1234");
		// Sent with the session PIN; afterwards one record is gone, a new one exists, a field
		// value has changed, and the forms have their updated fields.
		assertEquals("Backup completed.", reason(post(device("datatap_backup_changes.plist"))));

		List<GroupData> forms = Application.getInstance().getGroups(Globals.clientIdentifierDataTap, true);
		assertEquals(2, forms.size());
		assertEquals("Contacts", forms.get(0).getDescription());
		assertEquals(5, forms.get(0).getFields().size());
		assertEquals(0, count("select count(*) from accounts where name='Bob'"));
		assertEquals(1, count("select count(*) from accounts where name='Dan'"));
		AccountData alice = Application.getInstance().getAccountsByGroupAndExactName(Globals.clientIdentifierDataTap, "g-contacts", "Alice", true).get(0);
		assertEquals("35", alice.getFields().get(1).getValue());
		assertEquals("Carol & Dave", Application.getInstance().getAccountsByName(Globals.clientIdentifierDataTap, "Carol", true).get(0).getName());
	}

	/** Syncs that switch the window between the apps leave it one groups pane. */
	@Test
	public void syncSwitchingTheAppLeavesOneGroupsPane() throws Exception {
		backUp("datatap_backup.plist");
		backUp("accounts_backup.plist");
		// Restoring one client after the other switches the window twice; the left pane must still
		// hold one component, not one per switch.
		postAnsweringPin(device("datatap_restore.plist"), "1234");
		postAnsweringPin(device("accounts_restore.plist"), "1234");
		waitIdle();
		Container leftPane = (Container) find(frame.getContentPane(), JSplitPane.class).get(0).getLeftComponent();
		assertEquals(1, leftPane.getComponentCount());
	}

	@Test
	public void dataTapRestoreRepliesFormsAndRecords() throws Exception {
		Session.getInstance().setPin("1234");
		post(device("datatap_backup.plist"));

		String reply = postAnsweringPin(device("datatap_restore.plist"), "1234");

		assertEquals("Restore completed.", reason(reply));
		assertTrue(reply, reply.contains("<key>description</key><string>Office</string>"));
		assertTrue(reply, reply.contains("<key>type</key><string>Birthday</string>\n<key>position</key><string>3</string>"));
		assertTrue(reply, reply.contains("<key>fieldLabel</key><string>Author</string>"));
		// Non-ASCII text in the notes goes out as numeric character references, and the line break
		// between keys shows the reply's layout.
		assertTrue(reply, reply.contains("<key>notes</key><string>Friends in &#321;&#243;d&#378;</string>\n<key>color</key><string>#3366CC</string>"));
		assertTrue(reply, reply.contains("<key>name</key><string>Carol &amp; Dave</string>"));
		assertTrue(reply, reply.contains("<key>value</key><string>&#043;39 555 0103</string>"));
		assertTrue(reply, reply.contains("<key>value</key><string>Airport &lt;-&gt; office</string>"));
	}

	@Test
	public void badRequestsGetFailureReplies() throws Exception {
		// Each malformed request fails with its own reason; for an unknown client only the failure
		// result is checked.
		assertEquals("Wrong request format, check apps versions compatibility.", reason(post(device("error_no_action.plist"))));
		String noClient = reason(post(device("error_no_client_name.plist")));
		assertTrue(noClient, noClient.startsWith("Client name not set."));
		assertEquals("Client version not compatible, check apps versions compatibility.", reason(post(device("error_old_datatap.plist"))));
		assertEquals("Client version not compatible, check apps versions compatibility.", reason(post(device("error_old_accounts.plist"))));
		assertTrue(post(device("error_unknown_client.plist")).contains("<key>result</key><string>failure</string>"));

		// The string element is never closed, so the message cannot be parsed; the raw body must
		// reach diagnostics unchanged, and no error dialog may open.
		String unreadable = "<plist version=\"1.0\"><dict><key>action</key><string>startRestore</dict></plist>";
		assertEquals("Server failed to read client message.", reason(post(unreadable)));
		String posted = diagnostics.poll(20, TimeUnit.SECONDS);
		assertEquals("POST data=" + unreadable, posted);
		waitIdle();
		assertNull("no error dialog", findDialog("Error"));
	}

	@Test
	public void requestDuringAnotherGetsBusyReply() throws Exception {
		FutureTask<String> first = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				return post(device("accounts_backup.plist"));
			}
		});
		new Thread(first).start();
		// The first backup waits in the PIN dialog and so holds the sync; the second request, sent
		// meanwhile, is turned away as busy before the PIN is typed.
		TestSupport.waitForDialog(Globals.ENTER_PIN_TITLE);

		assertEquals("iBackup is running a sync. Please let it complete and try again.", reason(send(device("datatap_restore.plist"))));

		TestSupport.answerPin("1234");
		assertEquals("Backup completed.", reason(first.get(20, TimeUnit.SECONDS)));
	}

	/** A reply that fails, as when the phone hangs up, still ends the sync. */
	@Test
	public void replyThatFailsEndsTheSync() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Sends the normal reply, then throws, so the handler's failure path runs after a complete
		// reply has gone out.
		server.createContext("/", new ServerHandler(frame) {
			protected void reply(HttpExchange exchange, ProtocolResponse response) throws IOException {
				super.reply(exchange, response);
				throw new IOException("Broken pipe");
			}
		});
		server.start();
		String url = serverUrl;
		// serverUrl, which TestSupport's post uses, is pointed at this server and restored in
		// finally even if the assertion fails.
		serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
		try {
			Session.getInstance().setPin("1234");
			assertEquals("Backup completed.", reason(post(device("accounts_backup.plist"))));
		} finally {
			serverUrl = url;
			server.stop(0);
		}
		waitIdle();
	}

	@Test
	public void requestLinesAreUrlDecodedKeepingXmlSpecials() throws Exception {
		// Percent escapes are decoded, but &, < and > become hexadecimal references so the line
		// stays valid XML; a literal + becomes &#x2B; rather than a space, %2B gives a plain +,
		// and %20 a space.
		String line = new ServerHandler(frame).getDecodedRequestLine("<string>a%26b %3Cc%3E+d%2Be%20f</string>");
		assertEquals("<string>a&#x26;b &#x3c;c&#x3e;&#x2B;d+e f</string>", line);
		assertFalse(line.contains("%"));
	}
}
