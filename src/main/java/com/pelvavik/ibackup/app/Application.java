/*
 * Serves as the desktop program's single service object: it finds the per-user data folder and
 * SQLite file, creates or migrates that database at startup, starts the embedded HTTP server that
 * mobile clients sync through, and exposes account, group, setting, pref and key operations. Most
 * data methods open a fresh JDBC connection with openConnection, pass it to the DataLayer in dal,
 * and close it in a finally block, so the connections they open do not outlive the call. The
 * backup-prefixed methods instead use a connection the caller supplies and never close it, so a
 * restore can run all of its writes on one connection that the caller owns. Data is partitioned by
 * an integer client identifier. A per-client wrong-PIN counter, stored as a setting, drives
 * warnings and finally a wipe of that client's data.
 */
package com.pelvavik.ibackup.app;

import com.sun.net.httpserver.HttpServer;
import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.NotificationCenter;
import com.pelvavik.ibackup.NotificationSource;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.ServerHandler;
import com.pelvavik.ibackup.StartServerException;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.FieldType;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.SuperGroupData;
import com.pelvavik.ibackup.sync.Protocol;
import com.pelvavik.platform.Platform;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Implements NotificationSource so this object can be the source of NotificationCenter events, as
 * handleWrongPinInput does; getNotificationSourceId identifies it by NOTIFICATION_SOURCE_ID.
 */
public class Application implements NotificationSource {

    /**
     * Settings key under which a client's saved PIN is stored; getSavedPIN reads it per client
     * identifier.
     */
    public static String SETTINGS_PASSWORD = "SETTINGS_PWD";

    /**
     * Settings key for the per-client count of wrong PIN attempts, kept as a decimal string such
     * as "2" and parsed back by increaseWrongPinsCounter.
     */
    public static String SETTINGS_WRONG_PIN_COUNTER = "SETTINGS_WPINC";

    public static String NOTIFICATION_SOURCE_ID = "Application";

    /**
     * TCP port the backup HTTP server binds on all local interfaces; if startBackupServer cannot
     * bind, its error message names this port as busy.
     */
    public static int PORT = 8080;

    /**
     * singleton
     */
    protected static Application instance = null;

    /**
     * Data-access object that runs the SQL for each method here on a connection this class
     * supplies; it is created once, in the constructor.
     */
    protected DataLayer dal = null;

    /**
     * Lazily creates the shared instance on the first call and returns that same object on later
     * calls.
     */
    public static Application getInstance() {
        if (instance == null) {
            instance = new Application();
        }
        return instance;
    }

    /**
     * Protected, so outside code goes through getInstance while subclasses can still construct the
     * object.
     */
    protected Application() {
        dal = new DataLayer();
    }

    public String getNotificationSourceId() {
        return NOTIFICATION_SOURCE_ID;
    }

    /**
     * Resolves Globals.APP_ICON_FOR_WINDOW through the class loader, so the path is taken from the
     * classpath root rather than relative to this package.
     */
    public ImageIcon getAppIconSmallFromResources() {
        ImageIcon ret = null;
        URL url = this.getClass().getClassLoader().getResource(Globals.APP_ICON_FOR_WINDOW);
        ret = new ImageIcon(url);
        return ret;
    }

    /**
     * Returns whatever getSettingValue yields for this client's SETTINGS_PASSWORD key, with no
     * further checks.
     */
    public String getSavedPIN(int clientIdentifier) throws Exception {
        String pinFromLastBackup = getSettingValue(clientIdentifier, Application.SETTINGS_PASSWORD);
        return pinFromLastBackup;
    }

    public String getIPAddress() {
        String ret = "0.0.0.0";
        InetAddress addr;
        try {
            byte[] ipAddr;
            // Get hostname or public IP...
            addr = InetAddress.getLocalHost();
            ipAddr = addr.getAddress();
            if (ipAddr != null) {
                ret = new String();
                for (int i = 0; i < ipAddr.length; i++) {
                    if (i > 0) {
                        ret += ".";
                    }
                    ret += ipAddr[i] & 0xFF;
                }
            }
        }
        catch (UnknownHostException e) {
            // nothing to do here...
        }
        return ret;
    }

    /**
     * Returns the per-user data folder with a trailing separator and creates its last directory
     * level if it is missing. On a platform that is neither macOS nor Windows it returns an empty
     * string, so paths built from it become relative to the working directory.
     */
    public String getDocumentFolder() {
        String ret = "";
        // Falls back to a forward slash if the JVM reports no separator.
        String slash = System.getProperty("file.separator");
        if (slash == null) {
            slash = "/";
        }
        if (Globals.MACOS.equalsIgnoreCase(Platform.PLATFORM)) {
            String homePath = System.getProperty("user.home");
            // Hard-coded forward slashes match the separator that macOS uses.
            String folderPath = homePath + "/Library/Application Support/iBackup";
            File folder = new File(folderPath);
            if (!folder.exists()) {
                // mkdir creates only the final directory, so this relies on the parent folder
                // already existing.
                folder.mkdir();
            }
            // Concatenating the File uses its path string, giving the folder path followed by the
            // separator.
            ret = folder + slash;
        } else if (Globals.WINDOWS.equalsIgnoreCase(Platform.PLATFORM)) {
            // The file chooser's file system view supplies the user's default documents directory
            // on Windows; the data folder is created inside it, and a null directory leaves the
            // result empty.
            JFileChooser fc = new JFileChooser();
            File userDocsFolder = fc.getFileSystemView().getDefaultDirectory();
            if (userDocsFolder != null) {
                String folderPath = userDocsFolder.getPath() + slash + "iBackup";
                File folder = new File(folderPath);
                if (!folder.exists()) {
                    folder.mkdir();
                }
                ret = folderPath + slash;
            }
        }
        return ret;
    }

    /**
     * This in the visible database file.
     * 
     * @return
     */
    public String getDatabasePath() {
        // getDocumentFolder already ends with a separator, so the database file name from Globals
        // is simply appended.
        return this.getDocumentFolder() + Globals.DatabaseFileName;
    }

    /**
     * This is the database backup file of current visible one, used to restore data.
     * 
     * @return
     */
    public String getBackupDatabasePath() {
        // The backup copy sits beside the database with .bak appended, so a database file named X
        // has its backup at X.bak in the same folder.
        return this.getDatabasePath() + ".bak";
    }

    /**
     * Returns an absolute path to a fixed-name file in the JVM temp directory and logs the path;
     * each call yields the same path.
     */
    public String getRequestPlistPath() {
        String tmpDir = System.getProperty("java.io.tmpdir"), tmpFileName = ".4b2c8ze4egev2";
        File tmp = new File(tmpDir, tmpFileName);
        Log.debug("PLIST File path: " + tmpDir + "/" + tmpFileName);
        return tmp.getAbsolutePath();
    }

    /**
     * Maps the two client identifiers known to Globals to their display names; any other value
     * throws, so callers must pass one of those two.
     */
    public static String getClientNameFromIdentifier(int clientIdentifier) throws Exception {
        String ret = null;
        if (Globals.clientIdentifierAccounts == clientIdentifier) {
            ret = Globals.visibleClientNameForAccounts;
        } else if (Globals.clientIdentifierDataTap == clientIdentifier) {
            ret = Globals.visibleClientNameForDataTap;
        } else {
            throw new Exception("Client identifier not valid.");
        }
        return ret;
    }

    /**
     * Like each schema helper below, it opens its own connection, logs and rethrows any failure,
     * and closes the connection in finally, so a failed step still releases the database file.
     */
    protected void createSchemaVersionThreePointZero() throws Exception {
        Connection conn = null;
        try {
            conn = this.openConnection();
            this.dal.createDatabaseSchemaVersionThreePointZero(conn);
        }
        catch (Exception ex) {
            Log.error("Database error interceped by Application layer.", ex);
            throw ex;
        }
        finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * createDatabaseIfNeeded calls this for databases tagged 1.9 as well as for those tagged 2.0.
     */
    protected void upgradeDatabaseSchemaFromVersionTwoPointZeroToThreePointZero() throws Exception {
        Log.debug("Ugrading database schema from 2.0 to 3.0...");
        Connection conn = null;
        try {
            conn = this.openConnection();
            this.dal.upgradeDatabaseSchemaFromVersionTwoPointZeroToThreePointZero(conn);
        }
        catch (Exception ex) {
            Log.error("Database error interceped by Application layer.", ex);
            throw ex;
        }
        finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    protected void createIndexesForDatabaseSchemaVersionTwoPointZeroIfNeeded() throws Exception {
        Log.debug("creating indexes...");
        Connection conn = null;
        try {
            conn = this.openConnection();
            this.dal.createIndexesForDatabaseSchemaVersionTwoPointZeroIfNeeded(conn);
        }
        catch (Exception ex) {
            Log.error("Database error interceped by Application layer.", ex);
            throw ex;
        }
        finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Called at startup only for databases that are already tagged 3.0.
     */
    protected void createIndexesForDatabaseSchemaVersionThreePointZeroIfNeeded() throws Exception {
        Log.debug("creating indexes for schema 3.0...");
        Connection conn = null;
        try {
            conn = this.openConnection();
            this.dal.createIndexesForDatabaseSchemaVersionThreePointZeroIfNeeded(conn);
        }
        catch (Exception ex) {
            Log.error("Database error interceped by Application layer.", ex);
            throw ex;
        }
        finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Runs at startup to bring the database file to schema 3.0, or to exit the process when it
     * cannot. Failures are logged and rethrown.
     */
    public void createDatabaseIfNeeded() throws Exception {
        try {
            String databasePath = this.getDatabasePath();
            File f = new File(databasePath);
            // A missing file means a first run: the 3.0 schema is created first, then a fresh
            // secret key is stored, then the version tag is written. The key and the tag both need
            // tables from the schema, so the schema must come first.
            if (!f.exists()) {
                // we try to create the database...
                this.createSchemaVersionThreePointZero();
                // generate the secret and store it
                SecretKey secretKey = EncryptionCenter.generateKey();
                this.writeSecretKey(secretKey, null);
                insertOrUpdatePrefs(Globals.iBackupDbSchemaVersionTag, "3.0", "Database schema version tag");
            } else {
                // The message is built before the checks because two separate branches below show
                // it before exiting.
                String titleCannotMigrate = "Cannot migrate old data file";
                StringBuffer msgCannotMigrate = new StringBuffer();
                msgCannotMigrate.append("An old version of the data file was found\n");
                msgCannotMigrate.append("and the migration to the current version is not\n");
                msgCannotMigrate.append("feasible. Please delete the old iBackup data file,\n");
                msgCannotMigrate.append("relaunch iBackup and synchronize your mobile\n");
                msgCannotMigrate.append("apps with this new version of the application.\n");
                msgCannotMigrate.append("iBackup will now exit, please do not hesitate\n");
                msgCannotMigrate.append("to contact our support team via e-mail at\n");
                msgCannotMigrate.append("support@vendor.example\n");
                msgCannotMigrate.append("for any help you may require.\n");
                // if prefs doesn't exists we cannot determine version of the DB schema
                if (this.existsTable("prefs")) {
                    String dbSchemaVersion = this.getPrefsValue(Globals.iBackupDbSchemaVersionTag);
                    // A null tag with super_groups and group_fields present is only tagged 1.9 in
                    // this call and is not upgraded; the next run takes the 1.9 branch and
                    // upgrades it.
                    if (dbSchemaVersion == null) {
                        // database of version 1.9 or below
                        if (this.existsTable("super_groups") && this.existsTable("group_fields")) {
                            // Table exists, it's a pre-current DB, should be fine...
                            this.insertOrUpdatePrefs(Globals.iBackupDbSchemaVersionTag, "1.9", "Pre-current version should be fine");
                        } else {
                            // old data file cannot be migrated, the app will exit
                            UIToolKit.showMessageDialog(titleCannotMigrate, msgCannotMigrate.toString());
                            // System.exit(0) ends the JVM once the dialog call returns, so neither
                            // the catch below nor the caller's code after this method runs.
                            System.exit(0);
                        }
                    } else if ("1.9".equalsIgnoreCase(dbSchemaVersion)) {
                        // Tags 1.9 and 2.0 get the same upgrade to 3.0. The tag is rewritten only
                        // after the upgrade returns, so an upgrade that throws leaves the old tag
                        // for the next run.
                        this.upgradeDatabaseSchemaFromVersionTwoPointZeroToThreePointZero();
                        this.insertOrUpdatePrefs(Globals.iBackupDbSchemaVersionTag, "3.0", "Database schema version tag");
                    } else if ("2.0".equalsIgnoreCase(dbSchemaVersion)) {
                        this.upgradeDatabaseSchemaFromVersionTwoPointZeroToThreePointZero();
                        this.insertOrUpdatePrefs(Globals.iBackupDbSchemaVersionTag, "3.0", "Database schema version tag");
                    } else if ("3.0".equalsIgnoreCase(dbSchemaVersion)) {
                        // The database is already at 3.0, so only the 3.0 indexes are handled; a
                        // tag other than 1.9, 2.0 or 3.0 matches no branch and the file is used as
                        // is.
                        this.createIndexesForDatabaseSchemaVersionThreePointZeroIfNeeded();
                    }
                } else {
                    // old data file cannot be migrated, the app will exit
                    UIToolKit.showMessageDialog(titleCannotMigrate, msgCannotMigrate.toString());
                    System.exit(0);
                }
            }
        }
        catch (Exception ex) {
            // The nested helpers also log before rethrowing, so one database failure can appear
            // twice in the log.
            Log.error("Database error interceped by Application layer.", ex);
            throw ex;
        }
    }

    /**
     * Binds an HTTP server on PORT across all interfaces and routes every request path to one
     * ServerHandler tied to the given frame. It returns once the server has started, and requests
     * are then served on the executor's threads.
     */
    public void startBackupServer(QuickBackup appFrame) throws Exception {
        int port = PORT;
        try {
            InetSocketAddress addr = new InetSocketAddress(port);
            // Backlog 0 asks for the system default. A port already in use makes create throw an
            // IOException, which is turned into StartServerException below.
            HttpServer server = HttpServer.create(addr, 0);
            server.createContext("/", new ServerHandler(appFrame));
            // A cached thread pool creates threads as needed and reuses idle ones, so the shared
            // ServerHandler can serve several requests at the same time.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        catch (IOException ioex) {
            Log.error("Socket server startup error interceped by Application layer.", ioex);
            throw new StartServerException("Network port " + Integer.toString(port) + " busy");
        }
        catch (Exception ex) {
            Log.error("Generic server startup error interceped by Application layer.", ex);
            throw ex;
        }
    }

    /**
     * Returns false without opening a connection when tableName is null; closeConnection accepts
     * the null connection in that case.
     */
    protected boolean existsTable(String tableName) throws Exception {
        boolean ret = false;
        Connection conn = null;
        try {
            if (tableName != null) {
                conn = this.openConnection();
                ret = this.dal.existsTable(conn, tableName);
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Turns off autocommit and marks the connection read-only before counting. The connection is
     * closed without a commit, and no commit is needed because nothing is written.
     */
    public int getAccountsCount(int clientIdentifier) throws Exception {
        int ret = 0;
        Connection conn = null;
        try {
            conn = this.openConnection();
            conn.setAutoCommit(false);
            conn.setReadOnly(true);
            ret = this.dal.getAccountsCount(conn, clientIdentifier);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Loads the accounts, then, if loadFields is true, fetches each account's fields on the same
     * connection with one query per account, so 50 accounts cost 51 queries. A null list from the
     * DataLayer is returned unchanged.
     */
    public List<AccountData> getAccounts(int clientIdentifier, boolean loadFields) throws Exception {
        List<AccountData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getAccounts(conn, clientIdentifier);
            if (ret != null && loadFields) {
                for (AccountData account : ret) {
                    account.setFields(this.dal.getAccountFields(conn, clientIdentifier, account.getIdentifier()));
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Same loading pattern as getAccounts; only the DataLayer query differs, and that query
     * decides the group ordering.
     */
    public List<AccountData> getAccountsSortedByGroup(int clientIdentifier, boolean loadFields) throws Exception {
        List<AccountData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getAccountsSortedByGroup(conn, clientIdentifier);
            if (ret != null && loadFields) {
                for (AccountData account : ret) {
                    account.setFields(this.dal.getAccountFields(conn, clientIdentifier, account.getIdentifier()));
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Same loading pattern as getAccounts, with filter passed straight to the DataLayer name
     * query.
     */
    public List<AccountData> getAccountsByName(int clientIdentifier, String filter, boolean loadFields) throws Exception {
        List<AccountData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getAccountsByName(conn, clientIdentifier, filter);
            if (ret != null && loadFields) {
                for (AccountData account : ret) {
                    account.setFields(this.dal.getAccountFields(conn, clientIdentifier, account.getIdentifier()));
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * filter is passed as the group argument of the DataLayer query; getAccountsByGroupAndName
     * passes a group identifier here.
     */
    public List<AccountData> getAccountsByGroup(int clientIdentifier, String filter, boolean loadFields) throws Exception {
        List<AccountData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getAccountsByGroup(conn, clientIdentifier, filter);
            if (ret != null && loadFields) {
                for (AccountData account : ret) {
                    account.setFields(this.dal.getAccountFields(conn, clientIdentifier, account.getIdentifier()));
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Picks a query by which arguments are null: both null returns all accounts, a group alone
     * uses getAccountsByGroup, a name alone uses getAccountsByName, and both together use the
     * combined query. For example, ("g1", null) becomes getAccountsByGroup(client, "g1",
     * loadFields).
     */
    public List<AccountData> getAccountsByGroupAndName(int clientIdentifier, String groupIdentifier, String nameFilter,
        boolean loadFields) throws Exception {
        List<AccountData> ret = null;
        Connection conn = null;
        try {
            // The first three branches delegate to public methods that manage their own
            // connections, so conn stays null and the finally block has nothing to close.
            if (groupIdentifier == null && nameFilter == null) {
                ret = this.getAccounts(clientIdentifier, loadFields);
            } else if (groupIdentifier != null && nameFilter == null) {
                ret = this.getAccountsByGroup(clientIdentifier, groupIdentifier, loadFields);
            } else if (groupIdentifier == null && nameFilter != null) {
                ret = this.getAccountsByName(clientIdentifier, nameFilter, loadFields);
            } else if (groupIdentifier != null && nameFilter != null) {
                conn = this.openConnection();
                ret = this.dal.getAccountsByGroupAndName(conn, clientIdentifier, groupIdentifier, nameFilter);
                if (ret != null && loadFields) {
                    for (AccountData account : ret) {
                        account.setFields(this.dal.getAccountFields(conn, clientIdentifier, account.getIdentifier()));
                    }
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Field lists here are fetched through getAccountFields, which opens a separate connection for
     * each account while the outer connection stays open.
     */
    public List<AccountData> getAccountsByGroupAndExactName(int clientIdentifier, String groupIdentifier, String accountName,
        boolean loadFields) throws Exception {
        List<AccountData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getAccountsByGroupAndExactName(conn, clientIdentifier, groupIdentifier, accountName);
            if (ret != null && loadFields) {
                for (AccountData account : ret) {
                    account.setFields(this.getAccountFields(clientIdentifier, account.getIdentifier()));
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Returns null for an unknown account and then runs no field query; the connection is made
     * read-only in the same way as in getAccountsCount.
     */
    public AccountData getAccountWithFields(int clientIdentifier, int accountIdentifier) throws Exception {
        AccountData ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            conn.setAutoCommit(false);
            conn.setReadOnly(true);
            ret = this.dal.getAccount(conn, clientIdentifier, accountIdentifier);
            if (ret != null) {
                ret.setFields(this.dal.getAccountFields(conn, clientIdentifier, accountIdentifier));
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public List<AccountField> getAccountFields(int clientIdentifier, int accountId) throws Exception {
        List<AccountField> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getAccountFields(conn, clientIdentifier, accountId);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Keeps only each type's description, in the order the DataLayer returns them. Because the
     * list is created up front, the result is an empty list rather than null when there are no
     * types.
     */
    public List<String> getFieldTypesAsStrings(int clientIdentifier) throws Exception {
        List<String> ret = new ArrayList<String>();
        Connection conn = null;
        try {
            conn = this.openConnection();
            List<FieldType> types = this.dal.getFieldTypes(conn, clientIdentifier);
            if (types != null) {
                for (FieldType type : types) {
                    ret.add(type.getDescription());
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public List<FieldType> getFieldTypes(int clientIdentifier) throws Exception {
        List<FieldType> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getFieldTypes(conn, clientIdentifier);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Calls the DataLayer's dehydrated group query and attaches no field lists, unlike getGroups
     * with loadFields set to true.
     */
    public List<GroupData> getGroupsDehydrated(int clientIdentifier) throws Exception {
        List<GroupData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getGroupsDehydrated(conn, clientIdentifier);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Loads every group for the client, then, if loadFields is true, attaches each group's fields
     * on the same connection, with one query per group.
     */
    public List<GroupData> getGroups(int clientIdentifier, boolean loadFields) throws Exception {
        List<GroupData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getGroups(conn, clientIdentifier);
            if (ret != null && loadFields) {
                for (GroupData group : ret) {
                    group.setFields(this.dal.getGroupFields(conn, clientIdentifier, group.getIdentifier()));
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Overload limited to the groups under one super group identifier; fields are loaded as in the
     * other overload.
     */
    public List<GroupData> getGroups(int clientIdentifier, String superGroupIdentifier, boolean loadFields) throws Exception {
        List<GroupData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getGroups(conn, clientIdentifier, superGroupIdentifier);
            if (ret != null && loadFields) {
                for (GroupData group : ret) {
                    group.setFields(this.dal.getGroupFields(conn, clientIdentifier, group.getIdentifier()));
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public List<SuperGroupData> getSuperGroups(int clientIdentifier) throws Exception {
        List<SuperGroupData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getSuperGroups(conn, clientIdentifier);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public SuperGroupData getSuperGroup(int clientIdentifier, String superGroupIdentifier) throws Exception {
        SuperGroupData ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getSuperGroup(conn, clientIdentifier, superGroupIdentifier);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Returns null for an unknown group. Fields are looked up with the identifier read back from
     * the loaded group.
     */
    public GroupData getGroup(int clientIdentifier, String groupIdentifier, boolean loadFields) throws Exception {
        GroupData ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getGroup(conn, clientIdentifier, groupIdentifier);
            if (ret != null && loadFields) {
                ret.setFields(this.dal.getGroupFields(conn, clientIdentifier, ret.getIdentifier()));
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public String getGroupIconName(int clientIdentifier, String groupIdentifier) throws Exception {
        String ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getGroupIconName(conn, clientIdentifier, groupIdentifier);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Unlike the other readers, this one never throws. Any error, including one while closing, is
     * logged and null is returned, so a caller cannot tell a missing description from a failure.
     */
    public String getGroupDescription(int clientIdentifier, String groupIdentifier) {
        String ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getGroupDescription(conn, clientIdentifier, groupIdentifier);
        }
        catch (Exception ex) {
            Log.error("Error while loading group description in Application.getGroupDescription.", ex);
        }
        finally {
            try {
                this.closeConnection(conn);
            }
            catch (Exception e1) {
                Log.error("Error while trying to close a database connection in Application.getGroupDescription.", e1);
            }
        }
        return ret;
    }

    /**
     * Uses the DataLayer's exact-description query, in contrast to getGroupsByDescription below.
     */
    public List<GroupData> getGroupsByExactDescription(int clientIdentifier, String description) throws Exception {
        List<GroupData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getGroupsByExactDescription(conn, clientIdentifier, description);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public List<GroupData> getGroupsByDescription(int clientIdentifier, String description) throws Exception {
        List<GroupData> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getGroupsByDescription(conn, clientIdentifier, description);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public List<GroupField> getGroupFields(int clientIdentifier, String groupIdentifier) throws Exception {
        List<GroupField> ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getGroupFields(conn, clientIdentifier, groupIdentifier);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Settings are scoped to a client identifier, while the prefs below are global to the database
     * file.
     */
    public String getSettingValue(int clientIdentifier, String key) throws Exception {
        String ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getSettingValue(conn, clientIdentifier, key);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public void insertOrUpdateSetting(int clientIdentifier, String key, String value) throws Exception {
        Connection conn = null;
        try {
            conn = this.openConnection();
            this.dal.insertOrUpdateSetting(conn, clientIdentifier, key, value);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
    }

    /**
     * Global key/value lookup; createDatabaseIfNeeded reads the schema version tag through it.
     */
    public String getPrefsValue(String key) throws Exception {
        String ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getPref(conn, key);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Global key/value write with a free-text note; createDatabaseIfNeeded uses it to record
     * schema version tags.
     */
    public void insertOrUpdatePrefs(String key, String value, String note) throws Exception {
        Connection conn = null;
        try {
            conn = this.openConnection();
            this.dal.insertOrUpdatePrefs(conn, key, value, note);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
    }

    /**
     * createDatabaseIfNeeded calls this once, for a newly created database, passing a null note.
     */
    public void writeSecretKey(SecretKey key, String note) throws Exception {
        Connection conn = null;
        try {
            conn = this.openConnection();
            this.dal.insertSecretKey(conn, key, note);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
    }

    /**
     * Counterpart of writeSecretKey; it reads the stored key through DataLayer.getSecretKey on a
     * connection of its own.
     */
    public SecretKey readSecretKey() throws Exception {
        SecretKey ret = null;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.getSecretKey(conn);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Returns the DataLayer's int result on a connection of its own; backupInsertAccount does the
     * same on a connection the caller supplies.
     */
    public int insertAccount(int clientIdentifier, AccountData account) throws Exception {
        int ret = 0;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.insertAccount(conn, clientIdentifier, account);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public int updateGroupDescription(int clientIdentifier, String groupIdentifier, String description) throws Exception {
        int ret = 0;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.updateGroupDescription(conn, clientIdentifier, groupIdentifier, description);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public int updateAccountName(int clientIdentifier, int accountIdentifier, String name) throws Exception {
        int ret = 0;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.updateAccountName(conn, clientIdentifier, accountIdentifier, name);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public int deleteAccountField(int clientIdentifier, int accountId, String fieldType) throws Exception {
        int ret = 0;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.deleteAccountField(conn, clientIdentifier, accountId, fieldType);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Each single-row edit here opens and closes its own connection, so this class does not group
     * several edits into one transaction.
     */
    public int updateAccountField(int clientIdentifier, int accountId, String fieldType, String fieldValue) throws Exception {
        int ret = 0;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.updateAccountField(conn, clientIdentifier, accountId, fieldType, fieldValue);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public int insertAccountField(int clientIdentifier, AccountField field, int accountId, int position) throws Exception {
        int ret = 0;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.insertAccountField(conn, clientIdentifier, field, accountId, position);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public int insertGroup(int clientIdentifier, GroupData group) throws Exception {
        int ret = 0;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.insertGroup(conn, clientIdentifier, group);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    public int insertSuperGroup(int clientIdentifier, SuperGroupData sg) throws Exception {
        int ret = 0;
        Connection conn = null;
        try {
            conn = this.openConnection();
            ret = this.dal.insertSuperGroup(conn, clientIdentifier, sg);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Clears the client's data on the caller's connection and leaves it open. Account fields go
     * before accounts, and group fields before groups and super groups. Field types are cleared
     * here too, unlike in wipeOffClientDatabaseContent.
     */
    public void backupDeleteAllRecords(Connection conn, int clientIdentifier) throws Exception {
        try {
            this.dal.destroyAllAccountFields(conn, clientIdentifier);
            this.dal.destroyAllAccounts(conn, clientIdentifier);
            this.dal.destroyAllFieldType(conn, clientIdentifier);
            this.dal.destroyAllGroupFields(conn, clientIdentifier);
            this.dal.destroyAllGroups(conn, clientIdentifier);
            this.dal.destroyAllSuperGroups(conn, clientIdentifier);
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Like the backup methods below, this runs one DataLayer write on the caller's connection
     * without closing it, so a restore can do all its writes over one connection.
     */
    public void backupInsertFieldType(Connection conn, int clientIdentifier, FieldType type) throws Exception {
        try {
            this.dal.insertFieldType(conn, clientIdentifier, type);
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    public int backupInsertAccount(Connection conn, int clientIdentifier, AccountData account) throws Exception {
        int ret = 0;
        try {
            ret = this.dal.insertAccount(conn, clientIdentifier, account);
        }
        catch (Exception ex) {
            throw ex;
        }
        return ret;
    }

    public int backupInsertAccountField(Connection conn, int clientIdentifier, AccountField field, int accountId,
        int position) throws Exception {
        int ret = 0;
        try {
            ret = this.dal.insertAccountField(conn, clientIdentifier, field, accountId, position);
        }
        catch (Exception ex) {
            throw ex;
        }
        return ret;
    }

    public int backupInsertGroup(Connection conn, int clientIdentifier, GroupData group) throws Exception {
        int ret = 0;
        try {
            ret = this.dal.insertGroup(conn, clientIdentifier, group);
        }
        catch (Exception ex) {
            throw ex;
        }
        return ret;
    }

    public int backupInsertSuperGroup(Connection conn, int clientIdentifier, SuperGroupData sg) throws Exception {
        int ret = 0;
        try {
            ret = this.dal.insertSuperGroup(conn, clientIdentifier, sg);
        }
        catch (Exception ex) {
            throw ex;
        }
        return ret;
    }

    /**
     * The group field is linked to its group by the string groupIdentifier, not by a numeric id.
     */
    public int backupInsertGroupField(Connection conn, int clientIdentifier, GroupField groupField, String groupIdentifier)
        throws Exception {
        int ret = 0;
        try {
            ret = this.dal.insertGroupField(conn, clientIdentifier, groupField, groupIdentifier);
        }
        catch (Exception ex) {
            throw ex;
        }
        return ret;
    }

    public void backupInsertOrUpdateSetting(Connection conn, int clientIdentifier, String key, String value) throws Exception {
        try {
            this.dal.insertOrUpdateSetting(conn, clientIdentifier, key, value);
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Loading org.sqlite.JDBC by name registers the driver with DriverManager before the URL is
     * resolved. Each call opens a new connection to the file at getDatabasePath, and the caller
     * must close it.
     */
    public Connection openConnection() throws Exception {
        Class.forName("org.sqlite.JDBC");
        // explicit_readonly lets the readers switch an open connection to read-only.
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + this.getDatabasePath() + "?jdbc.explicit_readonly=true");
        return connection;
    }

    /**
     * Accepts null so that finally blocks can call it even when openConnection failed.
     */
    public void closeConnection(Connection conn) throws Exception {
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Asks the user, through a modal yes/no dialog, whether a device with no PIN may back up or
     * restore. Only an explicit Yes returns true; No or closing the dialog gives false, and an
     * unknown operation code throws.
     */
    public boolean confirmAnonimousConnection(Component mainWindow, int protocolOperation) throws Exception {
        boolean ret = false;
        if (Protocol.OperationBackup == protocolOperation) {
            String msg = "A request to backup has been received from a device that has no PIN set. Do you authorize backup from this device? If you do, make sure its yours! Set a valid PIN on the phone to hide this message at the next backups.";
            int option = JOptionPane.showConfirmDialog(mainWindow, msg, "Confirm anonymous connection", JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                ret = true;
            }
        } else if (Protocol.OperationRestore == protocolOperation) {
            String msg = "A request to restore data has been received from a device that has no PIN set. Do you authorize this device? If you do, make sure its yours! Set a valid PIN on the phone to hide this message at the next backups.";
            int option = JOptionPane.showConfirmDialog(mainWindow, msg, "Confirm anonymous connection", JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                ret = true;
            }
        } else {
            throw new Exception("Protocol operation code unknown: " + protocolOperation);
        }
        return ret;
    }

    /**
     * Stores "0", which increaseWrongPinsCounter later parses back as zero.
     */
    public void resetWrongPinsCounter(int clientIdentifier) throws Exception {
        this.insertOrUpdateSetting(clientIdentifier, Application.SETTINGS_WRONG_PIN_COUNTER, "0");
    }

    /**
     * Reads the stored count and treats a missing or non-numeric value as 0, then adds one, stores
     * the new value and returns it. A stored "2" becomes 3, and the first call stores 1.
     */
    public int increaseWrongPinsCounter(int clientIdentifier) throws Exception {
        int ret = 0;
        String value = this.getSettingValue(clientIdentifier, Application.SETTINGS_WRONG_PIN_COUNTER);
        if (value != null) {
            try {
                ret = Integer.parseInt(value);
            }
            catch (NumberFormatException ex) {
                ret = 0;
            }
        }
        ret++;
        this.insertOrUpdateSetting(clientIdentifier, Application.SETTINGS_WRONG_PIN_COUNTER, Integer.toString(ret));
        return ret;
    }

    /**
     * Deletes account fields, accounts, group fields, groups and super groups for one client on a
     * single connection; field types and settings are left in place.
     */
    public void wipeOffClientDatabaseContent(int clientIdentifier) throws Exception {
        Connection conn = null;
        try {
            conn = this.openConnection();
            this.dal.destroyAllAccountFields(conn, clientIdentifier);
            this.dal.destroyAllAccounts(conn, clientIdentifier);
            this.dal.destroyAllGroupFields(conn, clientIdentifier);
            this.dal.destroyAllGroups(conn, clientIdentifier);
            this.dal.destroyAllSuperGroups(conn, clientIdentifier);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            this.closeConnection(conn);
        }
    }

    /**
     * Counts one more wrong PIN. Counts 1 and 2 pass silently, 3 and 4 show warnings, and 5 or
     * more wipe the client's data, reset the counter and notify listeners.
     */
    public void handleWrongPinInput(int clientIdentifier) throws Exception {
        int totalWrongPins = Application.getInstance().increaseWrongPinsCounter(clientIdentifier);
        if (3 == totalWrongPins) {
            UIToolKit
                .showMessageDialog("Warning",
                    "<html>Wrong PIN entered, only two attempts left before the database is destroyed.</html>");
        } else if (4 == totalWrongPins) {
            UIToolKit.showMessageDialog("Warning",
                "<html>Wrong PIN entered, only one attempte left before the database is destroyed.</html>");
        } else if (5 <= totalWrongPins) {
            // The counter is reset only after the wipe returns; if the wipe throws, the count
            // stays at 5 or more and the next wrong PIN triggers the wipe again.
            Application.getInstance().wipeOffClientDatabaseContent(clientIdentifier);
            this.resetWrongPinsCounter(clientIdentifier);
            // Announces a currentClientIdentifier change from 0 to this client, with this object
            // as the event source.
            NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.currentClientIdentifier, 0,
                clientIdentifier);
        }
    }
}
