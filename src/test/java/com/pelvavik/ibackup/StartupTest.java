/*
 * Checks the database layer without a window. A new data folder gets every table, the schema
 * version tag and a secret key that encrypts and decrypts. A preference stored as null can be
 * overwritten, groups sharing a description are all returned, and a version 2.0 schema is
 * upgraded. Each test starts from a new database, so no test depends on another's data.
 */
package com.pelvavik.ibackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.DataLayer;
import com.pelvavik.ibackup.app.EncryptionCenter;
import com.pelvavik.ibackup.entities.GroupData;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import javax.crypto.SecretKey;

import org.junit.Test;

public class StartupTest {

	@Test
	public void emptyFolderGetsSchemaKeyAndVersionTag() throws Exception {
		File home = TestSupport.freshDatabase();

		assertTrue(new File(home, "iBackup/" + Globals.DatabaseFileName).exists());
		Application app = Application.getInstance();
		Connection conn = app.openConnection();
		// Every table of the 3.0 schema must exist after the first start.
		for (String table : new String[] { "super_groups", "groups", "group_fields", "group_orderbyspecs", "accounts", "account_fields", "field_types", "settings", "prefs" }) {
			assertTrue(table, new DataLayer().existsTable(conn, table));
		}
		conn.close();
		assertEquals("3.0", app.getPrefsValue(Globals.iBackupDbSchemaVersionTag));

		SecretKey key = app.readSecretKey();
		assertNotNull(key);
		EncryptionCenter center = new EncryptionCenter(key);
		// Round trip with the stored key: the cipher text must not contain the plain text, and the
		// shared EncryptionCenter gives the same bytes for the same input, so encryption under one
		// key is deterministic.
		byte[] secret = center.encrypt("p4ss & word");
		assertTrue(!new String(secret).contains("p4ss"));
		assertEquals("p4ss & word", center.decrypt(secret));
		assertArrayEquals(secret, EncryptionCenter.getInstance().encrypt("p4ss & word"));
	}

	@Test
	public void prefStoredAsNullIsUpdatedInPlace() throws Exception {
		TestSupport.freshDatabase();
		Application app = Application.getInstance();
		// The first call stores a null value; the second must replace it in the same preference.
		app.insertOrUpdatePrefs(Globals.PrefsLastUsedClientIdentifier, null, null);
		assertNull(app.getPrefsValue(Globals.PrefsLastUsedClientIdentifier));
		app.insertOrUpdatePrefs(Globals.PrefsLastUsedClientIdentifier, "2", null);
		assertEquals("2", app.getPrefsValue(Globals.PrefsLastUsedClientIdentifier));
	}

	@Test
	public void groupsSharingADescriptionAreAllFound() throws Exception {
		TestSupport.freshDatabase();
		DataLayer dal = new DataLayer();
		Connection conn = Application.getInstance().openConnection();
		// Two groups with different identifiers share a description; both must come back, in
		// insertion order.
		for (String identifier : new String[] { "g-1", "g-2" }) {
			GroupData group = new GroupData();
			group.setIdentifier(identifier);
			group.setDescription("Mail");
			dal.insertGroup(conn, Globals.clientIdentifierAccounts, group);
		}
		List<GroupData> groups = dal.getGroupsByExactDescription(conn, Globals.clientIdentifierAccounts, "Mail");
		conn.close();
		assertEquals(2, groups.size());
		assertEquals("g-2", groups.get(1).getIdentifier());
	}

	@Test
	public void versionTwoDatabaseIsUpgraded() throws Exception {
		// Builds a 2.0 schema by hand in a new home folder and tags it 2.0, so
		// createDatabaseIfNeeded takes the upgrade path.
		File home = Files.createTempDirectory("ibackup-test").toFile();
		System.setProperty("user.home", home.getPath());
		Application app = Application.getInstance();
		DataLayer dal = new DataLayer();
		Connection conn = app.openConnection();
		dal.createDatabaseSchemaVersionTwoPointZero(conn);
		dal.insertOrUpdatePrefs(conn, Globals.iBackupDbSchemaVersionTag, "2.0", null);
		conn.close();

		app.createDatabaseIfNeeded();

		assertEquals("3.0", app.getPrefsValue(Globals.iBackupDbSchemaVersionTag));
		conn = app.openConnection();
		// Each query only has to run; it throws if a column the upgrade adds is missing.
		conn.createStatement().executeQuery("select deleted, position from account_fields; ").close();
		conn.createStatement().executeQuery("select notes, color, deleted from groups;").close();
		conn.createStatement().executeQuery("select position, iconName, notes, deleted from super_groups;").close();
		conn.createStatement().executeQuery("select label, direction from group_orderbyspecs;").close();
		conn.close();
	}
}
