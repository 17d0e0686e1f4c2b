/*
 * Reads and writes an SQLite database of accounts with encrypted field values, groups with their
 * field definitions and sort specs, super groups, field types, settings and prefs, mostly scoped
 * by a client identifier. Every method runs JDBC statements on a Connection the caller passes in
 * and owns, so committing, rolling back and closing the connection are left to the caller. The
 * schema methods create the 2.0 or 3.0 tables and indexes, or upgrade a 2.0 database to 3.0, and
 * they must have run before the data methods can find their tables and columns. Account field
 * values and setting values go through EncryptionCenter on write and read, prefs are stored as
 * plain bytes, and the secret key is stored as DES key bytes. The instance flag skipDeleted adds a
 * deleted<>1 filter to the queries on accounts, groups, super groups, field types, group fields
 * and order-by specs, but not to settings or prefs.
 */
package com.pelvavik.ibackup.app;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.FieldType;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.GroupOrderBySpec;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

// Data Access Layer.
public class DataLayer {

	// Records can be marked as "deleted" (soft-delete). By default, these records are skipped
	// when fetching data, but they can be fetched by setting this property to false.
	protected boolean skipDeleted = true;	

	/**
	 * Stores the argument unchanged into skipDeleted, so passing true keeps soft-deleted rows out
	 * of later queries and passing false lets them in. The flag belongs to this instance, so every
	 * caller sharing one DataLayer sees the same setting until it changes. Each query reads the
	 * flag when it builds its SQL, so a change affects only queries started afterwards.
	 */
	public void setFetchDeleted(boolean value){
		skipDeleted = value;
	}
	
	// Create Database Schema Version 2.0 tables.
	// More precisely, the schema corresponds to version 2 minor version 0.
	public void createDatabaseSchemaVersionTwoPointZero(Connection conn) throws Exception{
		// Builds the 2.0 table set on an empty database. These CREATE TABLE statements have no IF
		// NOT EXISTS, so if any of the tables already exists SQLite raises an error and the
		// remaining statements are skipped. Tables created before the failing statement remain
		// unless the caller rolls back. No table here has a deleted column; the upgrade method
		// adds one, and the data methods filter on it.
		Log.debug("createDatabaseSchemaVersionTwoPointZero");
		if(conn==null){ throw new Exception("Argument conn is null."); }
		Statement stat=null;
		try{
			stat=conn.createStatement();
			// super_groups and groups have no integer key, so their rows are found by
			// clientIdentifier plus the TEXT identifier column. That is why the group and super
			// group methods take a String identifier rather than an int.
			stat.executeUpdate("CREATE TABLE super_groups(clientIdentifier INTEGER, extra4 TEXT, extra3 TEXT, extra2 TEXT, extra1 TEXT, identifier TEXT, description TEXT COLLATE NOCASE);"); 
			// identifier is the value the other tables store as a reference
			// (accounts.groupIdentifier, group_fields.group_id), while desc is the text that
			// updateGroupDescription rewrites and the listings sort on.
			stat.executeUpdate("CREATE TABLE groups (clientIdentifier INTEGER, extra4 TEXT, extra3 TEXT, extra2 TEXT, extra1 TEXT, position INTEGER, icon TEXT, desc TEXT COLLATE NOCASE, identifier TEXT);"); 
			stat.executeUpdate("CREATE TABLE group_fields (clientIdentifier INTEGER, position INTEGER, id INTEGER PRIMARY KEY, extra1 TEXT, extra2 TEXT, extra3 TEXT, extra4 TEXT, group_id TEXT, notes TEXT, type TEXT, value TEXT COLLATE NOCASE);"); 
			// Accounts link to their group through groupIdentifier, a TEXT value that the queries
			// below match against groups.identifier in an inner join.
			stat.executeUpdate("CREATE TABLE accounts (clientIdentifier INTEGER, extra4 TEXT, extra3 TEXT, extra2 TEXT, extra1 TEXT, id INTEGER PRIMARY KEY, name TEXT COLLATE NOCASE, timestamp DOUBLE, groupIdentifier TEXT);"); 
			stat.executeUpdate("CREATE TABLE account_fields (clientIdentifier INTEGER, action INTEGER, extra4 TEXT, extra3 TEXT, extra2 TEXT, extra1 TEXT, account_id INTEGER, id INTEGER PRIMARY KEY, type TEXT, value BLOB);"); 
			stat.executeUpdate("CREATE TABLE field_types (clientIdentifier INTEGER, extra4 TEXT, extra3 TEXT, extra2 TEXT, extra1 TEXT, action INTEGER, desc TEXT COLLATE NOCASE);"); 
			stat.executeUpdate("CREATE TABLE settings (clientIdentifier INTEGER, extra4 TEXT, extra3 TEXT, extra2 TEXT, extra1 TEXT, type INTEGER, key TEXT, value TEXT);"); 
			// prefs has no clientIdentifier column, so its rows, including the stored secret key,
			// are shared by all clients in the database file.
			stat.executeUpdate("CREATE TABLE prefs (key TEXT, value BLOB, note TEXT, extra4 TEXT, extra3 TEXT, extra2 TEXT, extra1 TEXT);");
		}catch(Exception ex){
			// The full exception and stack go to the log, but the rethrown Exception carries only
			// the message text. Callers therefore see a plain Exception type whatever the driver
			// threw, and the same pattern recurs in the other schema methods.
			Log.error("Could not create database schema version 2.0.", ex);
			throw new Exception("Could not create database schema version 2.0. " + ex.getMessage());
		}finally{
			// Closing in finally runs on success and on failure, so the statement is released even
			// when a CREATE fails part way.
			if(stat!=null){ stat.close(); }
		}
	}
	
	/**
	 * Every statement uses IF NOT EXISTS, so the method can run repeatedly and adds only indexes
	 * not yet present. The indexed columns are the ones the queries below filter, join or sort on:
	 * groups by identifier, client and desc, and accounts by id, client, name and groupIdentifier.
	 * The groups and accounts tables must exist first, otherwise CREATE INDEX fails and the error
	 * is rethrown.
	 */
	public void createIndexesForDatabaseSchemaVersionTwoPointZeroIfNeeded(Connection conn) throws Exception{
		Log.debug("createIndexesForDatabaseSchemaVersionTwoPointZeroIfNeeded");
		if(conn==null){ throw new Exception("Argument conn is null."); }
		Statement stat=null;
		try{
			stat=conn.createStatement();
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS groups_idx_identifier ON groups (identifier);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS groups_idx_clientIdentifier ON groups (clientIdentifier);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS groups_idx_desc ON groups (desc);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS accounts_idx_id ON accounts (id);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS accounts_idx_clientIdentifier ON accounts (clientIdentifier);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS accounts_idx_name ON accounts (name);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS accounts_idx_groupIdentifier ON accounts (groupIdentifier);"); 
		}catch(Exception ex){
			Log.error("Could not create indexes for schema version 2.0.", ex);
			throw new Exception("Could not create indexes for schema version 2.0. " + ex.getMessage());
		}finally{
			if(stat!=null){ stat.close(); }
		}
	}
	
	// Create Database Schema Version 3.0 tables.
	// More precisely, the schema corresponds to version 3 minor version 0.
	public void createDatabaseSchemaVersionThreePointZero(Connection conn) throws Exception{
		// Creates the 3.0 table set. Unlike the 2.0 method, every statement uses IF NOT EXISTS, so
		// tables that already exist are left exactly as they are, columns included. Run over a 2.0
		// database, it would add only group_orderbyspecs and group_fields_listvalues and none of
		// the new columns; the upgrade method is the path that adds those columns.
		Log.debug("createDatabaseSchemaVersionThreePointZero");
		if(conn==null){ throw new Exception("Argument conn is null."); }
		Statement stat=null;
		try{
			stat=conn.createStatement();
			// Most text columns use COLLATE NOCASE, so = comparisons, ORDER BY and indexes on them
			// ignore ASCII case; for example, a lookup for 'bank' matches a name stored as 'Bank'.
			// deleted is NOT NULL DEFAULT 0, so a row inserted without it counts as not deleted
			// under the deleted<>1 filters.
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS super_groups(clientIdentifier INTEGER, identifier TEXT COLLATE NOCASE, description TEXT COLLATE NOCASE, position INTEGER, iconName TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, extra1 TEXT COLLATE NOCASE, extra2 TEXT COLLATE NOCASE, extra3 TEXT COLLATE NOCASE, extra4 TEXT COLLATE NOCASE, deleted INTEGER NOT NULL DEFAULT 0);"); 
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS groups (clientIdentifier INTEGER, identifier TEXT, position INTEGER, icon TEXT COLLATE NOCASE, desc TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, color TEXT COLLATE NOCASE, extra1 TEXT COLLATE NOCASE, extra2 TEXT COLLATE NOCASE, extra3 TEXT COLLATE NOCASE, extra4 TEXT COLLATE NOCASE, deleted INTEGER NOT NULL DEFAULT 0);");
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS group_fields (clientIdentifier INTEGER, id INTEGER PRIMARY KEY, position INTEGER, group_id TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, type TEXT COLLATE NOCASE, value TEXT COLLATE NOCASE, extra1 TEXT COLLATE NOCASE, extra2 TEXT COLLATE NOCASE, extra3 TEXT COLLATE NOCASE, extra4 TEXT COLLATE NOCASE, deleted INTEGER NOT NULL DEFAULT 0);");
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS group_orderbyspecs (clientIdentifier INTEGER, id INTEGER PRIMARY KEY, position INTEGER, group_id TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, label TEXT COLLATE NOCASE, direction INTEGER, extra1 TEXT COLLATE NOCASE, extra2 TEXT COLLATE NOCASE, extra3 TEXT COLLATE NOCASE, extra4 TEXT COLLATE NOCASE, deleted INTEGER NOT NULL DEFAULT 0);");
			// accounts.id is INTEGER PRIMARY KEY, which SQLite treats as an alias of the rowid, so
			// insertAccount can obtain the new id through last_insert_rowid().
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS accounts (id INTEGER PRIMARY KEY, clientIdentifier INTEGER, name TEXT COLLATE NOCASE, timestamp DOUBLE, groupIdentifier TEXT COLLATE NOCASE, extra1 TEXT COLLATE NOCASE, extra2 TEXT COLLATE NOCASE, extra3 TEXT COLLATE NOCASE, extra4 TEXT COLLATE NOCASE, deleted INTEGER NOT NULL DEFAULT 0);"); 
			// value is a BLOB because insertAccountField and updateAccountField write encrypted
			// bytes into it. position defaults to 0, and getAccountFields orders by it.
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS account_fields (clientIdentifier INTEGER, id INTEGER PRIMARY KEY, action INTEGER, account_id INTEGER, type TEXT COLLATE NOCASE, value BLOB, position INTEGER DEFAULT 0, extra1 TEXT COLLATE NOCASE, extra2 TEXT COLLATE NOCASE, extra3 TEXT COLLATE NOCASE, extra4 TEXT COLLATE NOCASE, deleted INTEGER NOT NULL DEFAULT 0);"); 
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS field_types (clientIdentifier INTEGER, action INTEGER, desc TEXT COLLATE NOCASE, extra1 TEXT COLLATE NOCASE, extra2 TEXT COLLATE NOCASE, extra3 TEXT COLLATE NOCASE, extra4 TEXT COLLATE NOCASE, deleted INTEGER NOT NULL DEFAULT 0);"); 
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS settings (clientIdentifier INTEGER, extra4 TEXT, extra3 TEXT, extra2 TEXT, extra1 TEXT, type INTEGER, key TEXT, value TEXT);");
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS prefs (key TEXT, value BLOB, note TEXT, extra4 TEXT, extra3 TEXT, extra2 TEXT, extra1 TEXT);");
			// With AUTOINCREMENT, SQLite never reuses the id of a removed row in this table,
			// whereas the plain INTEGER PRIMARY KEY tables may reuse the largest id after that row
			// is deleted.
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS group_fields_listvalues (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, group_field_id INTEGER , value TEXT, position INTEGER DEFAULT 0, extra1 TEXT, extra2 TEXT, extra3 TEXT, extra4 TEXT, deleted INTEGER NOT NULL DEFAULT 0);");
		}catch(Exception ex){
			Log.error("Could not create database schema version 3.0.", ex);
			throw new Exception("Could not create database schema version 3.0. " + ex.getMessage());
		}finally{
			if(stat!=null){ stat.close(); }
		}
	}
	
	/**
	 * Creates the same index names and columns as the 2.0 index method. Because of IF NOT EXISTS,
	 * calling both methods, or either one twice, still leaves a single copy of each index.
	 */
	public void createIndexesForDatabaseSchemaVersionThreePointZeroIfNeeded(Connection conn) throws Exception{
		Log.debug("createIndexesForDatabaseSchemaVersionThreePointZeroIfNeeded");
		if(conn==null){ throw new Exception("Argument conn is null."); }
		Statement stat=null;
		try{
			stat=conn.createStatement(); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS groups_idx_identifier ON groups (identifier);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS groups_idx_clientIdentifier ON groups (clientIdentifier);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS groups_idx_desc ON groups (desc);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS accounts_idx_id ON accounts (id);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS accounts_idx_clientIdentifier ON accounts (clientIdentifier);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS accounts_idx_name ON accounts (name);"); 
			stat.executeUpdate("CREATE INDEX IF NOT EXISTS accounts_idx_groupIdentifier ON accounts (groupIdentifier);"); 
		}catch(Exception ex){
			Log.error("Could not create indexes for schema version 3.0.", ex);
			throw new Exception("Could not create indexes for schema version 3.0. " + ex.getMessage());
		}finally{
			if(stat!=null){ stat.close(); }
		}
	}
	
	// Upgrades a database schema already existing (version 2.0) to version 3.0.
	public void upgradeDatabaseSchemaFromVersionTwoPointZeroToThreePointZero(Connection conn) throws Exception{
        // Differences between schema version 2.0, and schema version 3.0:
        //   1. We added a table to track ORDER BY items specified by each group definition, and a table
        // for list values of group fields.
        //   2. In the groups table, we added a notes column.
        //   3. We added a notes column to the super_groups table.
        //   4. We added an optional color field to the groups table so that a form can be colored.
        //   5. We added an optional icon name field to the super group table.
        //   6. We added position and deleted columns where needed.
	    Log.debug("upgradeDatabaseSchemaFromVersionTwoPointZeroToThreePointZero...");
		// Meant to run once against a 2.0 database, before the 3.0 index method. The two CREATE
		// TABLE statements tolerate a rerun, but SQLite's ALTER TABLE ADD COLUMN fails when the
		// column already exists, so a second run stops at the first ALTER and rethrows. Statements
		// executed before a failure stay applied unless the caller rolls back an open transaction.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		Statement stat=null;
		try{
			stat=conn.createStatement();
			// Create a table for saving the order by settings for each group definition.
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS group_orderbyspecs (clientIdentifier INTEGER, id INTEGER PRIMARY KEY, position INTEGER, group_id TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, label TEXT COLLATE NOCASE, direction INTEGER, extra1 TEXT COLLATE NOCASE, extra2 TEXT COLLATE NOCASE, extra3 TEXT COLLATE NOCASE, extra4 TEXT COLLATE NOCASE, deleted INTEGER NOT NULL DEFAULT 0);"); 
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS group_fields_listvalues (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, group_field_id INTEGER , value TEXT, position INTEGER DEFAULT 0, extra1 TEXT, extra2 TEXT, extra3 TEXT, extra4 TEXT, deleted INTEGER NOT NULL DEFAULT 0);"); 
			// Alter the super_groups table.
			stat.executeUpdate("ALTER TABLE super_groups ADD COLUMN position INTEGER DEFAULT 0;"); 
			stat.executeUpdate("ALTER TABLE super_groups ADD COLUMN iconName TEXT COLLATE NOCASE;"); 
			stat.executeUpdate("ALTER TABLE super_groups ADD COLUMN notes TEXT COLLATE NOCASE;"); 
			// Here deleted is added without NOT NULL, unlike the other tables, so after the
			// upgrade super_groups is the only table whose deleted column can hold NULL.
			stat.executeUpdate("ALTER TABLE super_groups ADD COLUMN deleted INTEGER DEFAULT 0;"); 
			// Alter the groups table.
			stat.executeUpdate("ALTER TABLE groups ADD COLUMN color TEXT COLLATE NOCASE;"); 
			stat.executeUpdate("ALTER TABLE groups ADD COLUMN notes TEXT COLLATE NOCASE;"); 
			// Every existing group row gets deleted = 0, so all groups that existed before the
			// upgrade stay visible under the deleted<>1 filters.
			stat.executeUpdate("ALTER TABLE groups ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;"); 
			// Alter the account_fields table.
			stat.executeUpdate("ALTER TABLE account_fields ADD COLUMN position INTEGER DEFAULT 0;"); 
			stat.executeUpdate("ALTER TABLE account_fields ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;"); 
			// Alter the group_fields table.
			stat.executeUpdate("ALTER TABLE group_fields ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;");
			// Alter the accounts table.
			stat.executeUpdate("ALTER TABLE accounts ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;");
			// Alter the field_types table.
			stat.executeUpdate("ALTER TABLE field_types ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;");
		}catch(Exception ex){
			Log.error("Could not migrate schema from version 2.0 to 3.0.", ex);
			throw new Exception("Could not migrate schema from version 2.0 to 3.0. " + ex.getMessage());
		}finally{
			if(stat!=null){ stat.close(); }
		}
	}
	
	/**
	 * Physically removes every field type row of the client, whether soft-deleted or not, and
	 * returns the number of rows removed. A zero client identifier is rejected before any SQL
	 * runs. The other destroyAll methods follow the same pattern, each for its own table.
	 */
	public int destroyAllFieldType(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument clientIdentifier cannot be zero."); }
		PreparedStatement s=conn.prepareStatement("delete from field_types where clientIdentifier=?");
		s.setInt(1,clientIdentifier);
		int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}
	
	/**
	 * Deletes only the client's super group rows. Groups that point at them through extra1 stay in
	 * place, and getGroupsForImportFormSelection then stops returning those groups because its
	 * join finds no match.
	 */
	public int destroyAllSuperGroups(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument clientIdentifier cannot be zero."); }
		PreparedStatement s=conn.prepareStatement("delete from super_groups where clientIdentifier=?");
		s.setInt(1,clientIdentifier);
		int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}
	
	/**
	 * Deletes every account field row of the client across all accounts, encrypted values
	 * included. The account rows themselves stay until destroyAllAccounts runs.
	 */
	public int destroyAllAccountFields(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument clientIdentifier cannot be zero."); }
		PreparedStatement s=conn.prepareStatement("delete from account_fields where clientIdentifier=?");
		s.setInt(1,clientIdentifier);
		int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}
	
	/**
	 * Removes every account row of the client regardless of its deleted flag. account_fields rows
	 * keep their account_id and are removed only by the account field methods.
	 */
	public int destroyAllAccounts(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument clientIdentifier cannot be zero."); }
		PreparedStatement s=conn.prepareStatement("delete from accounts where clientIdentifier=?");
		s.setInt(1,clientIdentifier);
		int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}
	
	/**
	 * Removes the client's field definitions for every group at once; destroyGroupFields does the
	 * same for a single group.
	 */
	public int destroyAllGroupFields(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument clientIdentifier cannot be zero."); }
		PreparedStatement s=conn.prepareStatement("delete from group_fields where clientIdentifier=?");
		s.setInt(1,clientIdentifier);
		int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}
	
	/**
	 * Removes every sort spec of the client. The group_orderbyspecs table exists only from schema
	 * 3.0 on, so on a 2.0 database preparing this statement fails and the exception propagates.
	 */
	public int destroyAllGroupOrderBySpecs(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument clientIdentifier cannot be zero."); }
		PreparedStatement s=conn.prepareStatement("delete from group_orderbyspecs where clientIdentifier=?");
		s.setInt(1,clientIdentifier);
		int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}
	
	/**
	 * Physically removes all of the client's groups. The account queries inner-join groups, so
	 * accounts left behind by this call no longer appear in getAccounts or its variants, although
	 * getAccountsCount still counts them.
	 */
	public int destroyAllGroups(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument clientIdentifier cannot be zero."); }
		PreparedStatement s=conn.prepareStatement("delete from groups where clientIdentifier=?");
		s.setInt(1,clientIdentifier);
		int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}
	
	/**
	 * Writes one field type row and returns the driver's row count (1 on success), not an id,
	 * because field_types has no integer key. deleted is not bound, so in a 3.0 schema it takes
	 * its default of 0. type is dereferenced directly, so a null type throws before the insert.
	 */
	public int insertFieldType(Connection conn, int clientIdentifier, FieldType type) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int i=0;
		PreparedStatement s=conn.prepareStatement("insert into field_types (clientIdentifier, action,desc,extra1,extra2,extra3,extra4) values (?,?,?,?,?,?,?);");
		i++; s.setInt(i,clientIdentifier);
		i++; s.setInt(i,type.getAction());
		i++; s.setString(i,type.getDescription());
		i++; s.setString(i,type.getExtra1());
		i++; s.setString(i,type.getExtra2());
		i++; s.setString(i,type.getExtra3());
		i++; s.setString(i,type.getExtra4());
		int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}
	
	/**
	 * Hard-deletes one account row, matched by client and id, and returns 0 or 1 because id is the
	 * primary key. The account's fields are not removed here. The row cannot be fetched again even
	 * with skipDeleted off, unlike the soft delete in deleteAccountAndFields.
	 */
	public int destroyAccount(Connection conn, int clientIdentifier, int accountId) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		PreparedStatement s=conn.prepareStatement("delete from accounts where clientIdentifier=? and id=?");
		s.setInt(1,clientIdentifier);
		s.setInt(2,accountId);
		int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}

	// Returns the identifier of the inserted account.
	public int insertAccount(Connection conn, int clientIdentifier, AccountData account) throws Exception{
		// timestamp is not in the column list, so new rows get NULL there. account is dereferenced
		// without a check, so a null account throws before anything is written.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int i=0;
		PreparedStatement s=conn.prepareStatement("insert into accounts (clientIdentifier, name, groupIdentifier,extra1,extra2,extra3,extra4, deleted) values (?,?,?,?,?,?,?,?);");
		i++; s.setInt(i,clientIdentifier);
		i++; s.setString(i,account.getName());
		i++; s.setString(i,account.getGroupIdentifier());
		i++; s.setString(i,account.getExtra1());
		i++; s.setString(i,account.getExtra2());
		i++; s.setString(i,account.getExtra3());
		i++; s.setString(i,account.getExtra4());
		// deleted is written as 1 or 0 from isDeleted. Those are the two values the deleted<>1
		// filters tell apart.
		i++; s.setInt(i,account.isDeleted()?1:0);
		s.executeUpdate();
		// last_insert_rowid() is tracked per connection, so reading it right after executeUpdate
		// on the same conn yields this row's id; for example, 42 if SQLite assigned rowid 42.
		// Another insert on conn in between would change the value returned.
		int lastId=getLastInsertRowId(conn);
		return lastId;
	}

    // Notes:
    //   1. The full account record is provided as opposed to just its ID.
    //   2. The timestamp is not updated.
	public int updateAccount(Connection conn, int clientIdentifier, AccountData account) throws Exception{
		// Returns 0 without touching the database when account is null or its identifier is 0; a
		// zero identifier is only logged at debug level. Otherwise every column except id,
		// clientIdentifier and timestamp is overwritten from the object, so any field left null on
		// the object is written into the row as well.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int ret=0;
		int i=0;
		if( account==null )return ret;
		if( account.getIdentifier()==0 ){
			Log.debug("Warning: blocked attempt to update account with invalid identifier group/name ["+account.getGroupIdentifier()+"/"+account.getName()+"]");
			return ret;
		}
		// The bind order must follow the placeholder order: the seven SET values first, then
		// clientIdentifier and id for the WHERE clause. Writing deleted = 1 here soft-deletes the
		// account, and writing 0 restores it.
		PreparedStatement s=conn.prepareStatement("update accounts set name=?,groupIdentifier=?,extra1=?,extra2=?,extra3=?,extra4=?,deleted=? where (clientIdentifier=? and id=?);");
        i++; s.setString(i,account.getName());
        i++; s.setString(i,account.getGroupIdentifier());
        i++; s.setString(i,account.getExtra1());
        i++; s.setString(i,account.getExtra2());
        i++; s.setString(i,account.getExtra3());
        i++; s.setString(i,account.getExtra4());
        i++; s.setInt(i,account.isDeleted()?1:0);
        // Where statement.
        i++; s.setInt(i,clientIdentifier);
        i++; s.setInt(i,account.getIdentifier());
        // Returns 0 when no row matches this client and id, for example when the id belongs to
        // another client, and 1 otherwise.
        ret=s.executeUpdate();
        return ret;
	}

    // Physically deletes all fields of an account.
	public int destroyAccountFields(Connection conn, int clientIdentifier, int accountId) throws Exception{
		// Returns how many rows were removed, counting every type and every deleted state.
		// deleteAccountAndFields runs the same DELETE before it soft-deletes the account.
		PreparedStatement s=conn.prepareStatement("delete from account_fields where clientIdentifier=? and account_id=?");
		s.setInt(1,clientIdentifier);
		s.setInt(2,accountId);
		int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}

	/**
	 * Stores one field of an account and returns its new row id, or 0 when field is null and
	 * nothing is written. A negative position is clamped to 0, so -3 is stored as 0 while 5 stays
	 * 5. As with insertAccount, the id read back is correct only if no other insert runs on conn
	 * in between.
	 */
	public int insertAccountField(Connection conn, int clientIdentifier, AccountField field, int accountId, int position) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int ret=0;
        if( field!=null ){
    		// Unlike most methods here, the counter starts at 1 and is post-incremented, so each
    		// setter uses the current index and then advances. The value placeholder is index 3.
    		int i=1;
    		PreparedStatement s=conn.prepareStatement("insert into account_fields (clientIdentifier,type,value,account_id,action,extra1,extra2,extra3,extra4,deleted, position) values (?,?,?,?,?,?,?,?,?,?,?);");
    		s.setInt(i++, clientIdentifier);
    		s.setString(i++, field.getType());
    		if( field.getValue()!=null ){
    			// The value is encrypted before it is bound, so an encryption failure throws
    			// before executeUpdate and no row is written.
    			byte[] data=EncryptionCenter.getInstance().encrypt(field.getValue());
    			s.setBytes(i, data );
    		}
    		i++;    // Move past the value parameter, bound only when a value is present.
    		s.setInt(i++, accountId);
    		s.setInt(i++, field.getAction());
    		s.setString(i++,field.getExtra1());
    		s.setString(i++,field.getExtra2());
    		s.setString(i++,field.getExtra3());
    		s.setString(i++,field.getExtra4());
    		s.setInt(i++,field.isDeleted()?1:0);
     		s.setInt(i++,position>=0?position:0);    // Position.
    		s.executeUpdate();
    		// Retrieve last id.
    		ret=getLastInsertRowId(conn);
        }
		return ret;
	}
	
	/**
	 * Hard-deletes every row of the account whose type equals fieldType and returns the count. In
	 * a 3.0 schema type is COLLATE NOCASE, so 'Password' also removes 'password'. A zero client
	 * id, a zero account id or a null type is refused before any SQL runs.
	 */
	public int deleteAccountField(Connection conn, int clientIdentifier, int accountId, String fieldType) throws Exception{
	    if( conn==null )throw new Exception("Database connection not valid, cannot update field.");
	    if( clientIdentifier==0 )throw new Exception("ClientIdentifier not valid, cannot update field.");
	    if( accountId==0 )throw new Exception("Account identifier not valid, cannot update field.");
	    if( fieldType==null )throw new Exception("Field type not valid, cannot update field.");
        int ret=0;int i=0;
        PreparedStatement s=conn.prepareStatement("delete from account_fields where clientIdentifier=? and account_id=? and type=?;");
        i++; s.setInt(i,clientIdentifier);
        i++; s.setInt(i,accountId);
        i++; s.setString(i,fieldType);
        ret=s.executeUpdate();
        return ret;
    }
	
	// Blank values are stored as an empty byte array, other values are encrypted.
	public int updateAccountField(Connection conn, int clientIdentifier, int accountId, String fieldType, String fieldValue) throws Exception{
	    // Changes existing rows only. If the account has no field of that type, the UPDATE matches
	    // nothing, 0 is returned and no row is inserted, so adding a new field needs
	    // insertAccountField. Every matching row of that type receives the same bytes.
	    if( conn==null )throw new Exception("Database connection not valid, cannot update field.");
	    if( clientIdentifier==0 )throw new Exception("ClientIdentifier not valid, cannot update field.");
	    if( accountId==0 )throw new Exception("Account identifier not valid, cannot update field.");
	    if( fieldType==null )throw new Exception("Field type not valid, cannot update field.");
        int ret=0;int i=0;
        PreparedStatement s=conn.prepareStatement("update account_fields set value=? where clientIdentifier=? and account_id=? and type=?;");
        // An empty string has no bytes in any charset, so data starts as a zero-length array. It
        // is written as an empty BLOB, not SQL NULL, so getAccountFields still sees a non-null
        // value and passes it to decrypt.
        byte[] data="".getBytes();
        // trim() is used only for the blank test; a value such as '   ' stays unencrypted, while '
        // x ' is encrypted with its spaces intact.
        if( fieldValue!=null && fieldValue.trim().length()>0 ){
        	data=EncryptionCenter.getInstance().encrypt(fieldValue);
        }
        i++; s.setBytes(i,data);
        i++; s.setInt(i,clientIdentifier);
        i++; s.setInt(i,accountId);
        i++; s.setString(i,fieldType);
        ret=s.executeUpdate();
        return ret;
    }
    
    // Updates the name of an account.
    public int updateAccountName(Connection conn, int clientIdentifier, int accountIdentifier, String name) throws Exception{
        // Changes only the name column; the group, extras and deleted flag stay untouched. Returns
        // 0 when no account of this client has that id.
        if( conn==null )throw new Exception("Database connection not valid, cannot update record.");
	    if( clientIdentifier==0 )throw new Exception("ClientIdentifier not valid, cannot update record.");
	    if( accountIdentifier==0 )throw new Exception("Record identifier not valid, cannot update record.");
        int ret=0;int i=0;
        PreparedStatement s=conn.prepareStatement("update accounts set name=? where clientIdentifier=? and id=?;");
        i++; s.setString(i,name);
        i++; s.setInt(i,clientIdentifier);
        i++; s.setInt(i,accountIdentifier);
        ret=s.executeUpdate();
        return ret;
    }
	
    /**
     * Renames a group by rewriting desc; a null groupIdentifier returns 0 without running SQL.
     * getGroups and getAccountsSortedByGroup sort on desc, so a rename can move the group and its
     * accounts within those lists.
     */
    public int updateGroupDescription(Connection conn, int clientIdentifier, String groupIdentifier, String description) throws Exception{
        if( conn==null )throw new Exception("Database connection not valid, cannot update record.");
	    if( clientIdentifier==0 )throw new Exception("ClientIdentifier not valid, cannot update record.");
        int ret=0;
        if( groupIdentifier!=null ){
            int i=0;
            PreparedStatement s=conn.prepareStatement("update groups set desc=? where clientIdentifier=? and identifier=?;");
            i++; s.setString(i,description);
            i++; s.setInt(i,clientIdentifier);
            i++; s.setString(i,groupIdentifier);
            ret=s.executeUpdate();
        }
        return ret;
    }

	/**
	 * Hard-deletes one group row and leaves its group_fields, order-by specs and accounts in
	 * place; destroyGroupFields and destroyGroupOrderBySpecs remove the first two. A null
	 * identifier returns 0 without running SQL. Errors are logged and rethrown unchanged, so the
	 * original exception type is kept.
	 */
	public int destroyGroup(Connection conn, int clientIdentifier, String groupIdentifier) throws Exception{
       int ret=0;int i=0;
       PreparedStatement s=null;
       try{
            if(groupIdentifier!=null){
                s=conn.prepareStatement("delete from groups where (clientIdentifier=? and identifier=?);");
                i++; s.setInt(i,clientIdentifier);
                i++; s.setString(i,groupIdentifier);
                ret=s.executeUpdate();
            }
        }catch(Exception ex){
            Log.error("Could not delete group.",ex);
            throw ex;
        }
        return ret;
	}
	
	/**
	 * Writes a full group row and returns the row count, 1 on success. The text identifier is
	 * taken from group, and the table has no unique constraint, so inserting the same client and
	 * identifier twice leaves two rows.
	 */
	public int insertGroup(Connection conn, int clientIdentifier, GroupData group) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
	    int i=0;
	    PreparedStatement s=conn.prepareStatement("insert into groups (clientIdentifier, position, icon, desc, identifier, notes, color, extra1,extra2,extra3,extra4, deleted) values (?,?,?,?,?,?,?,?,?,?,?,?);");
	    i++; s.setInt(i,clientIdentifier);
	    i++; s.setInt(i,group.getPosition());
	    i++; s.setString(i,group.getIconName());
	    i++; s.setString(i,group.getDescription());
	    i++; s.setString(i,group.getIdentifier());
	    i++; s.setString(i,group.getNotes());
	    i++; s.setString(i,group.getColor());
	    i++; s.setString(i,group.getExtra1());
	    i++; s.setString(i,group.getExtra2());
	    i++; s.setString(i,group.getExtra3());
	    i++; s.setString(i,group.getExtra4());
	    i++; s.setInt(i,group.isDeleted()?1:0);
	    int rowsUpdated=s.executeUpdate();
		return rowsUpdated;
	}
	
	/**
	 * Overwrites every column except identifier and clientIdentifier for the rows matched by both;
	 * a null group returns 0. An object from getGroup carries no notes, color or deleted values,
	 * so writing it back here stores whatever those properties hold on the object.
	 */
	public int updateGroup(Connection conn, int clientIdentifier, GroupData group) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
	    int i=0;
	    int ret=0;
	    PreparedStatement s=null;
	    try{
	    	if( group!=null ){
	    		s=conn.prepareStatement("update groups set position=?,icon=?,desc=?,notes=?,color=?,extra1=?,extra2=?,extra3=?,extra4=?,deleted=? where (clientIdentifier=? and identifier=?);");
		        i++; s.setInt(i,group.getPosition());
		        i++; s.setString(i,group.getIconName());
		        i++; s.setString(i,group.getDescription());
		        i++; s.setString(i,group.getNotes());
		        i++; s.setString(i,group.getColor());
		        i++; s.setString(i,group.getExtra1());
		        i++; s.setString(i,group.getExtra2());
		        i++; s.setString(i,group.getExtra3());
		        i++; s.setString(i,group.getExtra4());
		        i++; s.setInt(i,group.isDeleted()?1:0);
		        // Where statement.
			    i++; s.setInt(i,clientIdentifier);
			    i++; s.setString(i,group.getIdentifier());
			    // Returns the number of rows updated. Because groups has no unique key, this can
			    // exceed 1 when several rows share the identifier.
			    ret=s.executeUpdate();
	    	}
	    }catch(Exception ex){
	    	Log.error("Cannot update group record.", ex);
	    	throw ex;
	    }
		return ret;
	}
	
	/**
	 * Inserts one super group row and returns the row count, not an id, because super groups are
	 * addressed by their text identifier. Failures are logged in full and rethrown as a plain
	 * Exception that carries only the driver's message.
	 */
	public int insertSuperGroup(Connection conn, int clientIdentifier, SuperGroupData group) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int ret=0;
		int i=0;
		PreparedStatement s=null;
		try{
			s=conn.prepareStatement("insert into super_groups (clientIdentifier,identifier,description,position,extra1,extra2,extra3,extra4, iconName, notes, deleted) values (?,?,?,?,?,?,?,?,?,?,?);");
			i++; s.setInt(i,clientIdentifier);
			i++; s.setString(i,group.getIdentifier());
			i++; s.setString(i,group.getDescription());
			i++; s.setInt(i,group.getPosition());
			i++; s.setString(i,group.getExtra1());
			i++; s.setString(i,group.getExtra2());
			i++; s.setString(i,group.getExtra3());
			i++; s.setString(i,group.getExtra4());
			i++; s.setString(i,group.getIconName());
			i++; s.setString(i,group.getNotes());
			i++; s.setInt(i,group.isDeleted()?1:0);
			ret=s.executeUpdate();
		}catch(Exception ex){
			Log.error("Failure in DataLayer.insertSuperGroup." ,ex);
			throw new Exception("Could not insert form group. "+ex.getMessage());
		}
		return ret;
	}
	
	// Note that we don't update the group identifier.
	public int updateSuperGroup(Connection conn, int clientIdentifier, SuperGroupData group) throws Exception{
		// The identifier appears only in the WHERE clause: it selects the row but is never
		// rewritten. Returns 0 when no row of this client has that identifier.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int ret=0;
		int i=0;
		PreparedStatement s=null;
		try{
            s=conn.prepareStatement("update super_groups set description=?,position=?,iconName=?,notes=?,extra1=?,extra2=?,extra3=?,extra4=?,deleted=? where (clientIdentifier=? and identifier=?);");
            i++; s.setString(i,group.getDescription());
            i++; s.setInt(i,group.getPosition());
            i++; s.setString(i,group.getIconName());
            i++; s.setString(i,group.getNotes());
            i++; s.setString(i,group.getExtra1());
            i++; s.setString(i,group.getExtra2());
            i++; s.setString(i,group.getExtra3());
            i++; s.setString(i,group.getExtra4());
            i++; s.setInt(i,group.isDeleted()?1:0);
            // Add the where statement.
            i++; s.setInt(i,clientIdentifier);
            i++; s.setString(i,group.getIdentifier());
            ret=s.executeUpdate();
		}catch(Exception ex){
			Log.error("Failure in DataLayer,updatSuperGroup.",ex);
			throw new Exception("Could not update form group. "+ex.getMessage());
		}
		return ret;
	}
	
	/**
	 * Hard-deletes the super group. Groups whose extra1 names it stay in place but drop out of
	 * getGroupsForImportFormSelection, which inner-joins on that link. A null identifier returns 0
	 * without running SQL.
	 */
	public int destroySuperGroup(Connection conn, int clientIdentifier, String superGroupIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int ret=0;
		int i=0;
		PreparedStatement s=null;
		try{
			if( superGroupIdentifier!=null ){
				s=conn.prepareStatement("delete from super_groups where (clientIdentifier=? and identifier=?);");
				i++; s.setInt(i,clientIdentifier);
				i++; s.setString(i,superGroupIdentifier);
				ret=s.executeUpdate();
			}
		}catch(Exception ex){
			Log.error("Failure in DataLayer.destroySuperGroup.",ex);
			throw new Exception("Could not delete form group. "+ex.getMessage());
		}
		return ret;
	}
	
	/**
	 * Removes every field definition of one group, deleted or not, and returns the count. Errors
	 * are logged and rethrown as a plain Exception carrying only the message. insertGroupField
	 * then adds rows one at a time, each with its own position.
	 */
	public int destroyGroupFields(Connection conn, int clientIdentifier, String groupIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int ret=0;
		int i=0;
		PreparedStatement s=null;
		try{
			s = conn.prepareStatement("delete from group_fields where clientIdentifier=? and group_id=?;");
			i++; s.setInt(i, clientIdentifier);
			i++; s.setString(i, groupIdentifier);
			ret=s.executeUpdate();
		}catch(Exception ex){
			Log.error("Failure in DataLayer,destroyGroupFields.",ex);
			throw new Exception("Could not delete the form's fields. "+ex.getMessage());
		}
		return ret;
	}
	
	// The field's own group identifier takes precedence over the one passed in.
	public int insertGroupField(Connection conn, int clientIdentifier, GroupField field, String groupIdentifier) throws Exception{
		// Returns the new group_fields id through last_insert_rowid(), so it must use the same
		// conn with no other insert in between. For example, a field whose own group identifier is
		// null is stored under the groupIdentifier argument, while a field carrying 'G1' is stored
		// under 'G1' whatever the argument says.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int ret=0;
		int i=0;
		PreparedStatement s=null;
		try{
			  s = conn.prepareStatement("insert into group_fields (clientIdentifier,position,group_id,notes,type,value,extra1,extra2,extra3,extra4,deleted) values (?,?,?,?,?,?,?,?,?,?,?);");
			  i++; s.setInt(i, clientIdentifier);
			  i++; s.setInt(i, field.getPosition());
			  i++; s.setString(i, field.getGroupIdentifier()!=null ? field.getGroupIdentifier() : groupIdentifier);
			  i++; s.setString(i, field.getNotes());
			  i++; s.setString(i, field.getType());
			  i++; s.setString(i, field.getValue());
			  i++; s.setString(i, field.getExtra1());
			  i++; s.setString(i, field.getExtra2());
			  i++; s.setString(i, field.getExtra3());
			  i++; s.setString(i, field.getExtra4());
			  i++; s.setInt(i, field.isDeleted()?1:0);
			  s.executeUpdate();

			  // Retrieve last id.
			  ret=getLastInsertRowId(conn);
		}catch(Exception ex){
			Log.error("Failure in DataLayer.insertGroupField.", ex);
			throw new Exception("Could not insert form fields. "+ex.getMessage());
		}
		return ret;
	}
	
	/**
	 * Removes all sort specs of one group and returns the count. On failure the cause is logged
	 * and a plain Exception carrying its message is thrown.
	 */
	public int destroyGroupOrderBySpecs(Connection conn, int clientIdentifier, String groupIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int ret=0;
		int i=0;
		PreparedStatement s=null;
		try{
			s = conn.prepareStatement("delete from group_orderbyspecs where (clientIdentifier=? and group_id=?);");
			i++; s.setInt(i, clientIdentifier);
			i++; s.setString(i, groupIdentifier);
			ret=s.executeUpdate();
		}catch(Exception ex){
			Log.error("Failure in DataLayer.destroyGroupOrderBySpecs.", ex);
			throw new Exception("Could not delete form fields. "+ex.getMessage());
		}
		return ret;
	}
	
	/**
	 * Adds one sort spec and returns its new id through last_insert_rowid(). Unlike
	 * insertGroupField, the group is always the groupIdentifier argument and the spec's own group
	 * identifier is never read. notes and the extra columns are not written, so they stay NULL.
	 * direction is stored as whatever integer the spec reports, with no range check here.
	 */
	public int insertGroupOrderBySpec(Connection conn, int clientIdentifier, GroupOrderBySpec spec, String groupIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int ret=0;
		int i=0;
		try{
			PreparedStatement s=conn.prepareStatement("insert into group_orderbyspecs (clientIdentifier,position,group_id,label,direction,deleted) values (?,?,?,?,?,?);");
			i++; s.setInt(i,clientIdentifier);
			i++; s.setInt(i,spec.getPosition());
			i++; s.setString(i,groupIdentifier);
			i++; s.setString(i,spec.getLabel());
			i++; s.setInt(i,spec.getDirection());
			i++; s.setInt(i,spec.isDeleted()?1:0);
			s.executeUpdate();
			// Retrieve last id.
			ret=getLastInsertRowId(conn);
		}catch(Exception ex){
			Log.error("Failure in DataLayer.insertGroupOrderBySpec.", ex);
			throw new Exception("Could not insert form sort order specs. "+ex.getMessage());
		}
		return ret;
	}

	/**
	 * Looks the name up in sqlite_master, which lists tables, indexes, views and triggers. Any row
	 * whose tbl_name matches counts as a hit. The comparison is a plain =, so a name given in
	 * different case is not found, unlike in existsTable.
	 */
	public boolean tableExists(Connection conn, String tableName) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		boolean ret=false;
		ResultSet rs=null;
		try{
			PreparedStatement s=conn.prepareStatement("select tbl_name from sqlite_master where tbl_name=?;");
			s.setString(1, tableName);
			rs=s.executeQuery();
			if(rs.next()){
				ret=true;
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * SQLite's last_insert_rowid() is scoped to the connection: it reports the rowid of the most
	 * recent successful INSERT on that connection, or 0 if there has been none. Callers must
	 * therefore pass the same conn they inserted with. If the query returns no row, 0 is returned.
	 */
	public int getLastInsertRowId(Connection conn) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		int ret=0;
		ResultSet rs=null;
		PreparedStatement s=null;
		try{
			s=conn.prepareStatement("select last_insert_rowid();");
			rs=s.executeQuery();
			if(rs.next()){
				ret=rs.getInt(1);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
			if(s!=null){
				s.close();
			}
		}
		return ret;
	}
	
	/**
	 * Counts the client's rows in accounts alone, without the groups join that getAccounts uses,
	 * so an account with no matching group row is counted here but not listed there. With
	 * skipDeleted set, a row whose deleted is NULL is also left out, because NULL<>1 is not true
	 * in SQL.
	 */
	public int getAccountsCount(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		int ret=0;
		ResultSet rs=null;
		try{
			PreparedStatement s=null;
			StringBuffer sql=new StringBuffer("select count(*) as accountsCount from accounts where clientIdentifier=?");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			// setQueryTimeout takes seconds under JDBC. It is applied here and in getAccount and
			// getAccountFields only; the other queries run without a timeout.
			s.setQueryTimeout(Globals.DataBaseTimeout);		
			rs=s.executeQuery();
			if(rs.next()){
				ret=rs.getInt(1);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}

	/**
	 * Lists the client's accounts joined to their group on identifier and client, and copies the
	 * group's icon onto each AccountData. The inner join drops accounts that have no matching
	 * group row. Only the account's deleted flag is filtered, so an account in a soft-deleted
	 * group still appears. In a 3.0 schema both sort columns use NOCASE, so the sort ignores ASCII
	 * case, and timestamp is never selected.
	 */
	public List<AccountData> getAccounts(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument client identifier is invalid."); }
		List<AccountData> ret=new ArrayList<AccountData>();
		ResultSet rs=null;
		try{
			PreparedStatement s=null;
			StringBuffer sql=new StringBuffer("select a.id, a.name, a.groupIdentifier, a.extra1, a.extra2, a.extra3");
			sql.append(" ,a.extra4, a.clientIdentifier, a.deleted, g.icon from accounts a");
			// where 1=1 lets the optional deleted filter and the fixed conditions each start with
			// 'and' whether or not skipDeleted adds anything; the queries below use the same
			// pattern.
			sql.append(" inner join groups g on a.groupIdentifier=g.identifier and a.clientIdentifier=g.clientIdentifier where 1=1");
			sql.append(skipDeleted ? " and a.deleted<>1" : "");
			sql.append(" and a.clientIdentifier=? order by a.name, a.groupIdentifier;");
			s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			rs=s.executeQuery();
			while(rs.next()){
				AccountData account=new AccountData();
				account.setIdentifier(rs.getInt(1));
				account.setName(rs.getString(2));
				account.setGroupIdentifier(rs.getString(3));
				account.setExtra1(rs.getString(4));
				account.setExtra2(rs.getString(5));
				account.setExtra3(rs.getString(6));
				account.setExtra4(rs.getString(7));
				account.setClientIdentifier(rs.getInt(8));
				account.setDeleted(rs.getInt(9));
				account.setIconName(rs.getString(10));
				ret.add(account);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
    // This is the same as getAccounts except that here we order by group description first.
    public List<AccountData> getAccountsSortedByGroup(Connection conn, int clientIdentifier) throws Exception{
		// g.desc is selected as column 11 but never copied onto the AccountData; the ordering
		// comes from the ORDER BY on g.desc. For example, 'Zeta' in group 'Bank' comes before
		// 'Alpha' in group 'Work', because the group description is the first sort key.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument client identifier is invalid."); }
		List<AccountData> ret=new ArrayList<AccountData>();
		ResultSet rs=null;
		try{
			PreparedStatement s=null;
			StringBuffer sql=new StringBuffer("select a.id, a.name, a.groupIdentifier, a.extra1, a.extra2, a.extra3");
			sql.append(" ,a.extra4, a.clientIdentifier, a.deleted, g.icon, g.desc from accounts a");
			sql.append(" inner join groups g on a.groupIdentifier=g.identifier and a.clientIdentifier=g.clientIdentifier where 1=1");
			sql.append(skipDeleted ? " and a.deleted<>1" : "");
			sql.append(" and a.clientIdentifier=? order by g.desc, a.name;");
			s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			rs=s.executeQuery();
			while(rs.next()){
				AccountData account=new AccountData();
				account.setIdentifier(rs.getInt(1));
				account.setName(rs.getString(2));
				account.setGroupIdentifier(rs.getString(3));
				account.setExtra1(rs.getString(4));
				account.setExtra2(rs.getString(5));
				account.setExtra3(rs.getString(6));
				account.setExtra4(rs.getString(7));
				account.setClientIdentifier(rs.getInt(8));
				account.setDeleted(rs.getInt(9));
				account.setIconName(rs.getString(10));
				ret.add(account);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}

	/**
	 * Matches names that contain filter anywhere: 'ank' becomes '%ank%' and finds both 'Bank' and
	 * 'Tanker'. SQLite's LIKE ignores ASCII case by default, so 'ANK' matches too, and % or _
	 * inside filter act as wildcards because they are not escaped.
	 */
	public List<AccountData> getAccountsByName(Connection conn, int clientIdentifier, String filter) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument client identifier is invalid."); }
		List<AccountData> ret=new ArrayList<AccountData>();
		ResultSet rs=null;
		try{
			PreparedStatement s=null;
			StringBuffer sql=new StringBuffer("select a.id, a.name, a.groupIdentifier, a.extra1, a.extra2, a.extra3, a.extra4");
			sql.append(" , a.clientIdentifier, a.deleted, g.icon from accounts a inner join groups g on a.groupIdentifier=g.identifier");
			sql.append(" and a.clientIdentifier=g.clientIdentifier where 1=1");
			sql.append(skipDeleted ? " and a.deleted<>1" : "");
			sql.append(" and a.clientIdentifier=? and a.name like ? order by a.name, a.groupIdentifier;");
			s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			s.setString(2, "%"+filter+"%");
			rs=s.executeQuery();
			while(rs.next()){
				AccountData account=new AccountData();
				account.setIdentifier(rs.getInt(1));
				account.setName(rs.getString(2));
				account.setGroupIdentifier(rs.getString(3));
				account.setExtra1(rs.getString(4));
				account.setExtra2(rs.getString(5));
				account.setExtra3(rs.getString(6));
				account.setExtra4(rs.getString(7));
				account.setClientIdentifier(rs.getInt(8));
				account.setDeleted(rs.getInt(9));
				account.setIconName(rs.getString(10));
				ret.add(account);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	// If the group is null, all accounts are returned through getAccounts.
	public List<AccountData> getAccountsByGroup(Connection conn, int clientIdentifier, String filter) throws Exception{
		// Despite the parameter name, filter is a group identifier compared with =, not a pattern.
		// A null filter delegates to getAccounts before any statement is prepared, which returns
		// all of the client's accounts with the same ordering and deleted rule.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Argument client identifier is invalid."); }
		List<AccountData> ret=new ArrayList<AccountData>();
		ResultSet rs=null;
		try{
			if(filter==null){ return getAccounts(conn, clientIdentifier); }
			
			PreparedStatement s=null;
			StringBuffer sql=new StringBuffer("select a.id, a.name, a.groupIdentifier, a.extra1, a.extra2, a.extra3, a.extra4");
			sql.append(" , a.clientIdentifier, a.deleted, g.icon from accounts a inner join groups g on a.groupIdentifier=g.identifier");
			sql.append(" and a.clientIdentifier=g.clientIdentifier where 1=1");
			sql.append(skipDeleted ? " and a.deleted<>1" : "");
			sql.append(" and a.clientIdentifier=? and a.groupIdentifier=? order by a.name, a.groupIdentifier;");
			s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			s.setString(2, filter);
			rs=s.executeQuery();
			while(rs.next()){
				AccountData account=new AccountData();
				account.setIdentifier(rs.getInt(1));
				account.setName(rs.getString(2));
				account.setGroupIdentifier(rs.getString(3));
				account.setExtra1(rs.getString(4));
				account.setExtra2(rs.getString(5));
				account.setExtra3(rs.getString(6));
				account.setExtra4(rs.getString(7));
				account.setClientIdentifier(rs.getInt(8));
				account.setDeleted(rs.getInt(9));
				account.setIconName(rs.getString(10));
				ret.add(account);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the accounts of one group whose name equals accountName; in a 3.0 schema name is
	 * NOCASE, so the equality ignores ASCII case. A null group or null name returns an empty list
	 * without querying. Several rows can match, so the result is a list, and an empty list means
	 * no match.
	 */
	public List<AccountData> getAccountsByGroupAndExactName(Connection conn, int clientIdentifier, String groupIdentifier, String accountName) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		List<AccountData> ret=new ArrayList<AccountData>();
		ResultSet rs=null;
		try{
			if(groupIdentifier==null || accountName==null){ return ret; }
			StringBuffer sql=new StringBuffer("select a.id, a.name, a.groupIdentifier, a.extra1, a.extra2, a.extra3, a.extra4");
			sql.append(" ,a.clientIdentifier, a.deleted, g.icon from accounts a inner join groups g on a.groupIdentifier=g.identifier");
			sql.append(" and a.clientIdentifier=g.clientIdentifier where 1=1");
			sql.append(skipDeleted ? " and a.deleted<>1" : "");
			sql.append(" and a.clientIdentifier=? and a.groupIdentifier=? and a.name=? order by a.name, a.groupIdentifier;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			s.setString(2, groupIdentifier);
			s.setString(3, accountName);
			rs=s.executeQuery();
			while(rs.next()){
				AccountData account=new AccountData();
				account.setIdentifier(rs.getInt(1));
				account.setName(rs.getString(2));
				account.setGroupIdentifier(rs.getString(3));
				account.setExtra1(rs.getString(4));
				account.setExtra2(rs.getString(5));
				account.setExtra3(rs.getString(6));
				account.setExtra4(rs.getString(7));
				account.setClientIdentifier(rs.getInt(8));
				account.setDeleted(rs.getInt(9));
				account.setIconName(rs.getString(10));
				ret.add(account);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;		
	}
	
	/**
	 * Combines the group equality of getAccountsByGroup with the substring match of
	 * getAccountsByName; for example, group 'G1' with filter 'bank' returns the G1 accounts whose
	 * name contains 'bank'. A null group or null filter yields an empty list, not all accounts.
	 */
	public List<AccountData> getAccountsByGroupAndName(Connection conn, int clientIdentifier, String groupIdentifier, String nameFilter) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		List<AccountData> ret=new ArrayList<AccountData>();
		ResultSet rs=null;
		try{
			if(groupIdentifier==null || nameFilter==null){ return ret; }
			StringBuffer sql=new StringBuffer("select a.id, a.name, a.groupIdentifier, a.extra1, a.extra2, a.extra3, a.extra4, a.clientIdentifier");
			sql.append(" ,a.deleted, g.icon from accounts a inner join groups g on a.groupIdentifier=g.identifier and a.clientIdentifier=g.clientIdentifier where 1=1");
			sql.append(skipDeleted ? " and a.deleted<>1" : "");
			sql.append(" and a.clientIdentifier=? and a.groupIdentifier=? and a.name like ? order by a.name, a.groupIdentifier;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			s.setString(2, groupIdentifier);
			s.setString(3, "%"+nameFilter+"%");
			rs=s.executeQuery();
			while(rs.next()){
				AccountData account=new AccountData();
				account.setIdentifier(rs.getInt(1));
				account.setName(rs.getString(2));
				account.setGroupIdentifier(rs.getString(3));
				account.setExtra1(rs.getString(4));
				account.setExtra2(rs.getString(5));
				account.setExtra3(rs.getString(6));
				account.setExtra4(rs.getString(7));
				account.setClientIdentifier(rs.getInt(8));
				account.setDeleted(rs.getInt(9));
				account.setIconName(rs.getString(10));
				ret.add(account);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;	
	}
	
	/**
	 * Returns the account with this client and id, or null when no such row exists, it belongs to
	 * another client, it has no matching group row, or it is soft-deleted while skipDeleted is on.
	 * Only the first row is read, and since id is the primary key there is at most one.
	 */
	public AccountData getAccount(Connection conn, int clientIdentifier, int accountIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		AccountData account=null;
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select a.id, a.name, a.groupIdentifier, a.extra1, a.extra2, a.extra3, a.extra4, a.clientIdentifier,");
			sql.append(" a.deleted, g.icon from accounts a inner join groups g on a.groupIdentifier=g.identifier and a.clientIdentifier=g.clientIdentifier where 1=1");
			sql.append(skipDeleted ? " and a.deleted<>1" : "");
			sql.append("  and a.clientIdentifier=? and a.id=?;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			s.setInt(2, accountIdentifier);
			s.setQueryTimeout(Globals.DataBaseTimeout);			
			rs=s.executeQuery();
			if(rs.next()){
				account=new AccountData();
				account.setIdentifier(rs.getInt(1));
				account.setName(rs.getString(2));
				account.setGroupIdentifier(rs.getString(3));
				account.setExtra1(rs.getString(4));
				account.setExtra2(rs.getString(5));
				account.setExtra3(rs.getString(6));
				account.setExtra4(rs.getString(7));
				account.setClientIdentifier(rs.getInt(8));
				account.setDeleted(rs.getInt(9));
				account.setIconName(rs.getString(10));
			}
		}catch(Exception ex){
			Log.error("Error in getAccount.",ex);
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return account;
	}
	
	// Field values are stored encrypted and decrypted here.
	public List<AccountField> getAccountFields(Connection conn, int clientIdentifier, int accountId) throws Exception{
		// Reads one account's fields in position order and decrypts each non-null value through
		// EncryptionCenter; a NULL value leaves the field's value unset. The empty arrays that
		// updateAccountField writes for blank input are non-null, so they are passed to decrypt
		// too. A single decrypt failure aborts the whole list; it is logged and rethrown. position
		// itself is not copied onto the AccountField.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		List<AccountField> ret=new ArrayList<AccountField>();
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select type, value, action, extra1, extra2, extra3, extra4, clientIdentifier");
			sql.append(" ,deleted, id, account_id from account_fields where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			sql.append(" and clientIdentifier=? and account_id=?");
			sql.append(" order by position;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			s.setInt(2, accountId);
			s.setQueryTimeout(Globals.DataBaseTimeout);			
			rs=s.executeQuery();
			while(rs.next()){
				AccountField field=new AccountField();
				field.setType(rs.getString(1));
				if( rs.getBytes(2)!=null ){
					byte[] bytesValue=rs.getBytes(2);
					String fieldValue=EncryptionCenter.getInstance().decrypt(bytesValue);
					field.setValue(fieldValue);
				}
				
				field.setAction(rs.getInt(3));
				field.setExtra1(rs.getString(4));
				field.setExtra2(rs.getString(5));
				field.setExtra3(rs.getString(6));
				field.setExtra4(rs.getString(7));
				field.setClientIdentifier(rs.getInt(8));
				field.setDeleted(rs.getInt(9));
				field.setIdentifier(rs.getInt(10));
				field.setAccountIdentifier(rs.getInt(11));
				ret.add(field);
			}
		}catch(Exception ex){
			Log.error("Error in Datalayer.getAccountFields.",ex);
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the client's field types in no defined order, because the query has no ORDER BY.
	 * deleted is used in the filter but not read back, so the FieldType objects do not carry it.
	 */
	public List<FieldType> getFieldTypes(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		List<FieldType> ret=new ArrayList<FieldType>();
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select desc, action, extra1, extra2, extra3, extra4, clientIdentifier from field_types where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			sql.append(" and clientIdentifier=?;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			rs=s.executeQuery();
			while(rs.next()){
				FieldType field=new FieldType();
				field.setDescription(rs.getString(1));
				field.setAction(rs.getInt(2));
				field.setExtra1(rs.getString(3));
				field.setExtra2(rs.getString(4));
				field.setExtra3(rs.getString(5));
				field.setExtra4(rs.getString(6));
				field.setClientIdentifier(rs.getInt(7));
				ret.add(field);
			}
		}catch(Exception ex){
			Log.error("Error in getFieldTypes.",ex);
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}

	// Returns groups with only their identifier set.
	public List<GroupData> getGroupsDehydrated(Connection conn, int clientIdentifier) throws Exception{
		// Each GroupData gets only its identifier, and every other property stays at the
		// constructor default; getGroups is the call that returns descriptions, icons and flags.
		// Soft-deleted groups are included or skipped according to skipDeleted.
		Log.debug("DataLayer.getGroupsDehydrated()...");
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		List<GroupData> ret=new ArrayList<GroupData>();
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select identifier from groups where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			// Sorting on desc while returning only identifiers gives the same order as getGroups,
			// except that getGroups adds identifier as a tiebreak.
			sql.append(" and clientIdentifier=? order by desc;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			rs=s.executeQuery();
			while(rs.next()){
				GroupData group=new GroupData();
				group.setIdentifier(rs.getString(1));
				ret.add(group);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}

	/**
	 * Returns every group of the client with all stored columns. Rows are sorted by description
	 * and then identifier, so groups with equal descriptions keep a stable order.
	 */
	public List<GroupData> getGroups(Connection conn, int clientIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		Log.debug("DataLayer.getGroups()...");
		List<GroupData> ret=new ArrayList<GroupData>();
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select position, icon, desc, identifier, extra1, extra2, extra3, extra4, clientIdentifier");
			sql.append(" ,notes, color, deleted from groups where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			sql.append(" and clientIdentifier=? order by desc, identifier;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			rs=s.executeQuery();
			while(rs.next()){
				// The counter walks the columns in SELECT order. Adding a column to the SQL means
				// every read after it has to shift by one.
				int index=1;
				GroupData group=new GroupData();
				group.setPosition(rs.getInt(index++));
				group.setIconName(rs.getString(index++));
				group.setDescription(rs.getString(index++));
				group.setIdentifier(rs.getString(index++));
				group.setExtra1(rs.getString(index++));
				group.setExtra2(rs.getString(index++));
				group.setExtra3(rs.getString(index++));
				group.setExtra4(rs.getString(index++));
				group.setClientIdentifier(rs.getInt(index++));
                group.setNotes(rs.getString(index++));
                group.setColor(rs.getString(index++));
                group.setDeleted(rs.getInt(index++));
				ret.add(group);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
    
    // Returns the list of groups suitable for importing forms.
    //   1. only return those groups that have a super group defined (field extra1 in groups table matches a super group).
    //   2. sort the list by super group position, then by group description.
    public List<GroupData> getGroupsForImportFormSelection(Connection conn, int clientIdentifier) throws Exception {
		// The inner join on g.extra1 = s.identifier omits any group without a matching super group
		// row, and a group matching two super group rows with the same identifier appears twice.
		// The client and deleted filters apply to the group side only. s.position is the first
		// sort key, so groups under a position-0 super group come before those under position 1,
		// then by description.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		Log.debug("DataLayer.getGroups()...");
		List<GroupData> ret=new ArrayList<GroupData>();
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select g.position, g.icon, g.desc, g.identifier, g.extra1, g.extra2, g.extra3, g.extra4, g.clientIdentifier");
			sql.append(" ,g.notes, g.color, g.deleted from groups g inner join super_groups s on g.extra1=s.identifier where 1=1");
			sql.append(skipDeleted ? " and g.deleted<>1" : "");
			sql.append(" and g.clientIdentifier=? order by s.position, g.desc, g.identifier;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			rs=s.executeQuery();
			while(rs.next()){
				int index=1;
				GroupData group=new GroupData();
				group.setPosition(rs.getInt(index++));
				group.setIconName(rs.getString(index++));
				group.setDescription(rs.getString(index++));
				group.setIdentifier(rs.getString(index++));
				group.setExtra1(rs.getString(index++));
				group.setExtra2(rs.getString(index++));
				group.setExtra3(rs.getString(index++));
				group.setExtra4(rs.getString(index++));
				group.setClientIdentifier(rs.getInt(index++));
                group.setNotes(rs.getString(index++));
                group.setColor(rs.getString(index++));
                group.setDeleted(rs.getInt(index++));
				ret.add(group);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;        
    }
	
	// Returns the groups belonging to the given super group (stored in field extra1).
	public List<GroupData> getGroups(Connection conn, int clientIdentifier, String superGroupIdentifier) throws Exception{
		// Returns the groups whose extra1 equals the super group identifier, the same link
		// getGroupsForImportFormSelection joins on. A null identifier returns an empty list
		// without running a query.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		Log.debug("DataLayer.getGroups()...");
		List<GroupData> ret=new ArrayList<GroupData>();
		ResultSet rs=null;
		try{
			if(superGroupIdentifier!=null){
				StringBuffer sql=new StringBuffer("select position, icon, desc, identifier, extra1, extra2, extra3, extra4, clientIdentifier");
				sql.append(" ,notes, color, deleted from groups where 1=1");
				sql.append(skipDeleted ? " and deleted<>1" : "");
				sql.append(" and clientIdentifier=? and extra1=? order by desc, identifier;");
				PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				s.setInt(1, clientIdentifier);
				s.setString(2, superGroupIdentifier);
				rs=s.executeQuery();
				while(rs.next()){
					int index=1;
					GroupData  group=new GroupData();
					group.setPosition(rs.getInt(index++));
					group.setIconName(rs.getString(index++));
					group.setDescription(rs.getString(index++));
					group.setIdentifier(rs.getString(index++));
					group.setExtra1(rs.getString(index++));
					group.setExtra2(rs.getString(index++));
					group.setExtra3(rs.getString(index++));
					group.setExtra4(rs.getString(index++));
					group.setClientIdentifier(rs.getInt(index++));
					group.setNotes(rs.getString(index++));
					group.setColor(rs.getString(index++));
					group.setDeleted(rs.getInt(index++));
					ret.add(group);
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Reads only identifier, description, the extras and the client, unlike getSuperGroups;
	 * position, icon name, notes and deleted stay at their defaults. Returns null when no row
	 * matches.
	 */
	public SuperGroupData getSuperGroup(Connection conn, int clientIdentifier, String superGroupIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		Log.debug("DataLayer.getSuperGroup()...");
		SuperGroupData  group=null;
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select identifier, description, extra1, extra2, extra3, extra4, clientIdentifier from super_groups where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			// The ORDER BY matters only when several rows share the identifier, in which case the
			// first row in that order is the one returned.
			sql.append(" and clientIdentifier=? and identifier=? order by description, identifier;");
			PreparedStatement s=conn.prepareStatement(sql.toString());
			s.setInt(1, clientIdentifier);
			s.setString(2, superGroupIdentifier);
			rs=s.executeQuery();
			if(rs.next()){
				group=new SuperGroupData();
				group.setIdentifier(rs.getString(1));
				group.setDescription(rs.getString(2));
				group.setExtra1(rs.getString(3));
				group.setExtra2(rs.getString(4));				
				group.setExtra3(rs.getString(5));
				group.setExtra4(rs.getString(6));
				group.setClientIdentifier(rs.getInt(7));
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return group;
	}
	
	// Note we must also return deleted groups too, when the client asks for it.
	public List<SuperGroupData> getSuperGroups(Connection conn, int clientIdentifier) throws Exception{
		// Returns the client's super groups with all columns, ordered by position, then
		// description, then identifier. Rows upgraded from 2.0 have position 0 and therefore sort
		// first.
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		Log.debug("DataLayer.getSuperGroup()...");
		List<SuperGroupData> ret=new ArrayList<SuperGroupData>();
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select identifier, description, extra1, extra2, extra3");
			sql.append(" ,extra4, clientIdentifier, position, iconName, notes, deleted from super_groups where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			sql.append(" and clientIdentifier=? order by position, description, identifier;");			
			PreparedStatement s=conn.prepareStatement(sql.toString());
			s.setInt(1, clientIdentifier);
			rs=s.executeQuery();
			while(rs.next()){
				int i=1;
				SuperGroupData group=new SuperGroupData();
				group.setIdentifier(rs.getString(i++));
				group.setDescription(rs.getString(i++));
				group.setExtra1(rs.getString(i++));
				group.setExtra2(rs.getString(i++));				
				group.setExtra3(rs.getString(i++));
				group.setExtra4(rs.getString(i++));
				group.setClientIdentifier(rs.getInt(i++));
				group.setPosition(rs.getInt(i++));
				group.setIconName(rs.getString(i++));
				group.setNotes(rs.getString(i++));
				group.setDeleted(rs.getInt(i++));
				ret.add(group);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Compares desc with =, not LIKE, so it returns the groups whose description equals the
	 * argument, ignoring ASCII case under NOCASE. It reads position, icon and the extras but not
	 * notes, color or deleted.
	 */
	public List<GroupData> getGroupsByDescription(Connection conn, int clientIdentifier, String description) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		List<GroupData> ret=new ArrayList<GroupData>();
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select position, icon, desc, identifier, extra1, extra2, extra3, extra4, clientIdentifier from groups where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			sql.append(" and clientIdentifier=? and desc=? order by desc, identifier;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			s.setString(2, description);
			rs=s.executeQuery();
			while(rs.next()){
				GroupData group=new GroupData();
				group.setPosition(rs.getInt(1));
				group.setIconName(rs.getString(2));
				group.setDescription(rs.getString(3));
				group.setIdentifier(rs.getString(4));
				group.setExtra1(rs.getString(5));
				group.setExtra2(rs.getString(6));
				group.setExtra3(rs.getString(7));
				group.setExtra4(rs.getString(8));
				group.setClientIdentifier(rs.getInt(9));
				ret.add(group);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Uses the same = match as getGroupsByDescription but copies only description, identifier and
	 * client onto each GroupData; every other property keeps its default.
	 */
	public List<GroupData> getGroupsByExactDescription(Connection conn, int clientIdentifier, String description) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		List<GroupData> ret=new ArrayList<GroupData>();
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select desc, identifier, clientIdentifier from groups where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			sql.append(" and clientIdentifier=? and desc=? order by desc;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			s.setString(2, description);
			rs=s.executeQuery();
			while(rs.next()){
				int i=0;
				GroupData group=new GroupData();
				i++; group.setDescription(rs.getString(i));
				i++; group.setIdentifier(rs.getString(i));	
				i++; group.setClientIdentifier(rs.getInt(i));
				ret.add(group);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the group with this identifier, or null if none matches; when duplicates exist, the
	 * first row returned wins. notes, color and deleted are not selected, so the returned object
	 * does not carry them.
	 */
	public GroupData getGroup(Connection conn, int clientIdentifier, String groupIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		GroupData group=null;
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select position, icon, desc, identifier, extra1, extra2, extra3, extra4, clientIdentifier from groups where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			sql.append(" and clientIdentifier=? and identifier=?;");
			PreparedStatement s=conn.prepareStatement(sql.toString());
			s.setInt(1, clientIdentifier);
			s.setString(2, groupIdentifier);
			rs=s.executeQuery();
			if(rs.next()){
				group=new GroupData();
				group.setPosition(rs.getInt(1));
				group.setIconName(rs.getString(2));
				group.setDescription(rs.getString(3));
				group.setIdentifier(rs.getString(4));
				group.setExtra1(rs.getString(5));
				group.setExtra2(rs.getString(6));
				group.setExtra3(rs.getString(7));
				group.setExtra4(rs.getString(8));
				group.setClientIdentifier(rs.getInt(9));
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return group;
	}
	
	/**
	 * Returns the stored icon, or null when the group does not exist, is soft-deleted under
	 * skipDeleted, or has no icon. These three cases cannot be told apart from the result.
	 */
	public String getGroupIconName(Connection conn, int clientIdentifier, String groupIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		Log.debug("DataLayer.getGroupIconName()...");
		String ret=null;
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select icon from groups where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			sql.append(" and clientIdentifier=? and identifier=?");
			PreparedStatement s=conn.prepareStatement(sql.toString());
			s.setInt(1, clientIdentifier);
			s.setString(2, groupIdentifier);
			rs=s.executeQuery();
			if(rs.next()){
				ret=rs.getString(1);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Works like getGroupIconName but reads desc. A null identifier returns null without running a
	 * query.
	 */
	public String getGroupDescription(Connection conn, int clientIdentifier, String groupIdentifier) throws Exception{
		if(conn==null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier==0){ throw new Exception("Client identifier not set."); }
		Log.debug("DataLayer.getGroupIconName()...");
		String ret=null;
		ResultSet rs=null;
		try{
			if(groupIdentifier!=null){
				StringBuffer sql=new StringBuffer("select desc from groups where 1=1");
				sql.append(skipDeleted ? " and deleted<>1" : "");
				sql.append(" and clientIdentifier=? and identifier=?");
				PreparedStatement s=conn.prepareStatement(sql.toString());
				s.setInt(1, clientIdentifier);
				s.setString(2, groupIdentifier);
				rs=s.executeQuery();
				if(rs.next()){
					ret=rs.getString(1);
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}

	/**
	 * Returns the group's field definitions sorted by position and then type, so fields that share
	 * a position fall back to type order, which ignores case under NOCASE. The id column is not
	 * selected, so the returned GroupField objects do not carry their row id.
	 */
	public List<GroupField> getGroupFields(Connection conn, int clientIdentifier, String groupIdentifier) throws Exception{
		if(conn == null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier == 0){ throw new Exception("Client identifier not set."); }
		List<GroupField> ret=new ArrayList<GroupField>();
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select position, group_id, notes, type, value, extra1, extra2, extra3, extra4, clientIdentifier from group_fields where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			sql.append(" and clientIdentifier=? and group_id=? order by position, type;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			s.setString(2, groupIdentifier);
			rs=s.executeQuery();
			while(rs.next()){
				GroupField field=new GroupField();
				field.setPosition(rs.getInt(1));
				field.setGroupIdentifier(rs.getString(2));
				field.setNotes(rs.getString(3));
				field.setType(rs.getString(4));
				field.setValue(rs.getString(5));
				field.setExtra1(rs.getString(6));
				field.setExtra2(rs.getString(7));
				field.setExtra3(rs.getString(8));
				field.setExtra4(rs.getString(9));
				field.setClientIdentifier(rs.getInt(10));
				ret.add(field);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the group's sort specs in position order. Each spec's group identifier is copied
	 * from the argument, and the selected clientIdentifier is not read.
	 */
	public List<GroupOrderBySpec> getGroupOrderBySpecs(Connection conn, int clientIdentifier, String groupIdentifier) throws Exception{
		if(conn == null){ throw new Exception("Argument conn is null."); }
		if(clientIdentifier == 0){ throw new Exception("Client identifier not set."); }
		List<GroupOrderBySpec> ret=new ArrayList<GroupOrderBySpec>();
		ResultSet rs=null;
		try{
			StringBuffer sql=new StringBuffer("select position, group_id, label, direction, deleted, clientIdentifier from group_orderbyspecs where 1=1");
			sql.append(skipDeleted ? " and deleted<>1" : "");
			sql.append(" and clientIdentifier=? and group_id=? order by position;");
			PreparedStatement s=conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, clientIdentifier);
			s.setString(2, groupIdentifier);
			rs=s.executeQuery();
			while(rs.next()){
				int i=1;
				GroupOrderBySpec spec=new GroupOrderBySpec();
				spec.setGroupIdentifier(groupIdentifier);
				spec.setPosition(rs.getInt(i++));
				i++;    // Skip group_id, the group identifier is set above.
				spec.setLabel(rs.getString(i++));
				spec.setDirection(rs.getInt(i++));
				spec.setDeleted(rs.getInt(i++));
				ret.add(spec);
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// misc.
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getSettingValue(Connection conn, int clientIdentifier, String key) throws Exception{
		// Returns the decrypted value for one client and key, or null when the key is absent or
		// its value is NULL. value is declared TEXT, but SQLite stores a bound BLOB as a BLOB
		// regardless of column affinity, so the encrypted bytes come back intact through getBytes.
		Log.debug("DataLayer.getSettingsValue()...");
		if( clientIdentifier==0 ){
			throw new Exception("Argument clientIdentifier cannot be zero when retrieving settings.");
		}
		if(conn==null){
			throw new Exception("Argument conn cannot be null when retrieving settings.");
		}
		String ret=null;
		ResultSet rs=null;
		try{
			PreparedStatement s=conn.prepareStatement("select value from settings where (clientIdentifier=? and key=?);");
			s.setInt(1, clientIdentifier);
			s.setString(2, key);
			rs=s.executeQuery();
			if( rs.next() ){
				if( rs.getBytes(1)!=null ){
					byte[] rawValue=rs.getBytes(1);
					ret=EncryptionCenter.getInstance().decrypt(rawValue);
				}
			}		
		}catch(Exception ex){
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/** Inserts or updates application settings. Values are stored encrypted.
	 *
	 *@param  clientIdentifier  the client identifier associated to the settings.
	 *@param  key   the settings name.
	 *@param  value the value of the settings.
	 */
	public void insertOrUpdateSetting(Connection conn, int clientIdentifier, String key, String value) throws Exception{
		// Works as an upsert in two steps: hasRow checks whether the key exists, then either an
		// INSERT or an UPDATE runs. Both branches encrypt the same way, so a value written by
		// either branch reads back identically. A null value is written without encryption and
		// comes back as null from getSettingValue.
		if(conn==null){
			throw new Exception("Argument conn cannot be null when inserting or updating settings.");
		}
		if(clientIdentifier==0){
			throw new Exception("Argument clientIdentifier cannot be zero when inserting or updating settings.");
		}
		// 1. do we already have an entry? One that holds a null value counts.
		if( !hasRow(conn, "select 1 from settings where (clientIdentifier=? and key=?);", clientIdentifier, key) ){    // then insert it
			PreparedStatement s=conn.prepareStatement("insert into settings (clientIdentifier, key, value) values (?,?,?);");
			s.setInt(1, clientIdentifier);
			s.setString(2, key);
			byte[] rawValue=null;
			if( value!=null ){
				rawValue=EncryptionCenter.getInstance().encrypt(value);
			}
			s.setBytes(3, rawValue);
			s.executeUpdate();
		}else{ // update it
			PreparedStatement s=conn.prepareStatement("update settings set value=? where (clientIdentifier=? and key=?);");
			byte[] rawValue=null;
			if( value!=null ){
				rawValue=EncryptionCenter.getInstance().encrypt(value);
			}
			s.setBytes(1, rawValue );
			s.setInt(2, clientIdentifier);
			s.setString(3, key);
			s.executeUpdate();
		}
	}
	
	/** Whether the query, run with these parameters, returns a row. */
	protected boolean hasRow(Connection conn, String sql, Object... params) throws Exception{
		// Binds the extra arguments in order with setObject, so params[0] fills the first ? and so
		// on; the caller must pass one argument per placeholder. Closing the statement in finally
		// also closes its result set, as JDBC requires.
		PreparedStatement s=conn.prepareStatement(sql);
		try{
			for(int i=0; i<params.length; i++){
				s.setObject(i+1, params[i]);
			}
			// Only whether next() succeeds matters; the selected column is never read, which is
			// why callers select the constant 1.
			return s.executeQuery().next();
		}finally{
			s.close();
		}
	}
	
	/** Stores the secret key in the prefs table. */
	public void insertSecretKey(Connection conn, SecretKey key, String note ) throws Exception{
		// Converts the key to a DESKeySpec through a DES SecretKeyFactory and stores the raw key
		// bytes under a fixed prefs key, with note in the note column. The method always inserts,
		// so calling it twice leaves two rows, and getSecretKey reads whichever one the query
		// returns first. A null key writes nothing; a key the DES factory cannot convert throws,
		// and the error is logged and rethrown.
		if( conn==null ){
			throw new Exception("Argument conn cannot be null when inserting or updating prefs.");
		}
		try{
			if( key!=null ){
				SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
				DESKeySpec keyspec=(DESKeySpec)keyfactory.getKeySpec(key, DESKeySpec.class);
	            byte[] rawkey=keyspec.getKey();
	            PreparedStatement s=conn.prepareStatement("insert into prefs (key, note, value) values (?,?,?);");
    			// getSecretKey looks the row up by this same constant, so both methods must keep
    			// using the same Globals field.
    			s.setString(1, Globals.fakeNameForSecretKeyField);
    			s.setString(2, note);
    			s.setBytes(3, rawkey);
    			s.executeUpdate();
			}
		}catch(Exception ex){
			Log.error("Error in insert secret key.", ex);
			throw ex;
		}
	}
	
	/**
	 * Rebuilds the DES key from the stored bytes; DESKeySpec takes the first 8 bytes of the array
	 * as key material. Returns null when prefs holds no row under the fixed key.
	 */
	public SecretKey getSecretKey(Connection conn) throws Exception{
		if( conn==null ){
			throw new Exception("Argument conn cannot be null when retrieving prefs.");
		}
		SecretKey ret=null;
		ResultSet rs=null;
		try{
			PreparedStatement s=conn.prepareStatement("select value from prefs where key=?;");
			s.setString(1, Globals.fakeNameForSecretKeyField);
			rs=s.executeQuery();
			if( rs.next() ){
				byte[] rawkey=rs.getBytes(1);
				DESKeySpec keyspec=new DESKeySpec(rawkey);
	            SecretKeyFactory keyfactory=SecretKeyFactory.getInstance("DES");
	            ret=keyfactory.generateSecret(keyspec);
			}		
		}catch(Exception ex){
			Log.error("Error in get secret key.", ex);
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Decodes the stored bytes with the platform default charset, which matches how
	 * insertOrUpdatePrefs encodes them; nothing here is decrypted. Returns null for an absent key
	 * or a NULL value. If several rows share the key, the first one returned is used.
	 */
	public String getPref(Connection conn, String key) throws Exception{
		if( conn==null ){
			throw new Exception("Argument conn cannot be null when retrieving prefs.");
		}
		String ret=null;
		ResultSet rs=null;
		try{
			PreparedStatement s=conn.prepareStatement("select value from prefs where key=?;");
			s.setString(1, key);
			rs=s.executeQuery();
			if( rs.next() ){
				byte[] raw=rs.getBytes(1);
				ret=raw!=null ? new String(raw) : null;
			}		
		}catch(Exception ex){
			Log.error("Error in fetch preference item." ,ex);
			throw ex;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Uses the same check-then-insert-or-update steps as insertOrUpdateSetting, but stores the
	 * value as plain bytes and also rewrites the note on update.
	 */
	public void insertOrUpdatePrefs(Connection conn, String key, String value, String note ) throws Exception{
		Log.debug("DataLayer.insertOrUpdatePrefs()...");
		if( conn==null ){
			throw new Exception("Argument conn cannot be null when inserting or updating prefs.");
		}
		if( !hasRow(conn, "select 1 from prefs where key=?;", key) ){    // then insert it, unless a row holds a null value
			PreparedStatement s=conn.prepareStatement("insert into prefs (key, value, note) values (?,?,?);");
			s.setString(1, key);
			// getBytes() encodes with the platform default charset, and getPref decodes with the
			// same default, so a value round-trips when both run on one platform.
			byte[] rawValue=value!=null ? value.getBytes() : null;
			s.setBytes(2, rawValue);
			s.setString(3, note);
			s.executeUpdate();
		}else{ // update it
			PreparedStatement s=conn.prepareStatement("update prefs set value=?, note=? where key=?;");
			byte[] rawValue=value!=null ? value.getBytes() : null;
			s.setBytes(1, rawValue );
			s.setString(2, note);
			s.setString(3, key );
			s.executeUpdate();
		}
	}
	
    // Checks whether the table can be queried; any failure is reported as a missing table.
	public boolean existsTable(Connection conn, String tableName) throws Exception{
		// Runs a query that can return no rows, to test whether SQLite can resolve the name.
		// Unlike tableExists, this also succeeds for views and ignores the case of the name,
		// because SQLite matches identifiers that way. A null name returns false without running a
		// query.
		Log.debug("DataLayer.existsTable()...");
		if( conn==null ){
			throw new Exception("Argument conn cannot be null when inserting or updating prefs.");
		}
		boolean ret=false;
		ResultSet rs=null;
		try{
			if( tableName!=null ){
				// The name is wrapped in double quotes with each inner double quote doubled; for
				// example, a"b becomes "a""b", so the whole string is read as one identifier.
				PreparedStatement s=conn.prepareStatement("select * from  \""+tableName.replace("\"", "\"\"")+"\" where 1=0;");
				rs=s.executeQuery();
				ret=true;
			}
		}catch(Exception ex){
			ret=false;
		}finally{
			if( rs!=null ){
				rs.close();
			}
		}
		return ret;
	}
    
    // This method deletes all account fields and marks the account itself as deleted.
    public int deleteAccountAndFields(Connection conn, int clientIdentifier, int accountIdentifier ) throws Exception{
        // Physically deletes the account's fields first, then soft-deletes the account by setting
        // deleted = 1. It returns the count from the second statement, which is 0 when no account
        // matched, and discards the count of deleted fields. Nothing here opens or ends a
        // transaction, so under auto-commit the field deletion is already committed if the update
        // then fails.
        int ret=0;
		if( conn==null ){throw new Exception("Argument conn is invalid.");}
		try{
            PreparedStatement s1=conn.prepareStatement("delete from account_fields where (clientIdentifier=? and account_id=?);");
            s1.setInt(1, clientIdentifier);
            s1.setInt(2, accountIdentifier);
            s1.executeUpdate();
            // After this update the row still exists: getAccount returns it only when skipDeleted
            // is false, and its fields are gone either way.
            PreparedStatement s2=conn.prepareStatement("update accounts set deleted=1 where (clientIdentifier=? and id=?);");
            s2.setInt(1, clientIdentifier);
            s2.setInt(2, accountIdentifier);
            ret=s2.executeUpdate();
        }catch(Exception ex){
            Log.error("Failure in DataLayer.deleteAccountAndFields().", ex);
            throw ex;
        }
        return ret;
    }
    
}
