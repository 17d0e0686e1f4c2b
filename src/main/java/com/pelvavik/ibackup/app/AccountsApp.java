/*
 * Gives the Accounts client form access to the DataLayer and scopes calls to the accounts client
 * identifier. Insert and destroy methods take a caller-supplied Connection, so several writes can
 * share one connection. Read methods open their own connection from the Application singleton and
 * close it in finally, even when the query throws. Fetches exclude deleted rows by default,
 * because the constructor turns fetchDeleted off. Group and account reads can also load each
 * item's fields over the same connection, with one DataLayer call per item.
 */
package com.pelvavik.ibackup.app;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.FieldType;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class AccountsApp {

    /**
     * One DataLayer per instance; its fetch-deleted flag is state shared by all the read methods
     * below.
     */
    protected DataLayer dal;
    /**
     * Starts as the accounts identifier and is passed as the client scope to the DataLayer calls.
     */
    protected int clientIdentifier = Globals.clientIdentifierAccounts;

    public AccountsApp() {
        dal = new DataLayer();
        // Reads skip deleted records unless a caller turns this back on.
        setFetchDeleted(false);
    }

    public void setFetchDeleted(boolean value) {
        this.dal.setFetchDeleted(value);
    }

    /**
     * Child tables are cleared first: account fields before accounts, group fields before groups,
     * and groups before super groups. All six deletes use the caller's connection, and an
     * exception from one stops the rest.
     */
    public void destroyAllRecords(Connection conn) throws Exception {
        dal.destroyAllAccountFields(conn, this.clientIdentifier);
        dal.destroyAllAccounts(conn, this.clientIdentifier);
        dal.destroyAllFieldType(conn, this.clientIdentifier);
        dal.destroyAllGroupFields(conn, this.clientIdentifier);
        dal.destroyAllGroups(conn, this.clientIdentifier);
        dal.destroyAllSuperGroups(conn, this.clientIdentifier);
    }

    public int insertFieldType(Connection conn, FieldType type) throws Exception {
        // Writes use the caller's connection without opening or closing one; the int result comes
        // straight from the DataLayer.
        return dal.insertFieldType(conn, clientIdentifier, type);
    }

    public int insertAccount(Connection conn, AccountData account) throws Exception {
        return dal.insertAccount(conn, this.clientIdentifier, account);
    }

    public int insertAccountField(Connection conn, AccountField field, int accountId, int position) throws Exception {
        return dal.insertAccountField(conn, this.clientIdentifier, field, accountId, position);
    }

    public int insertSuperGroup(Connection conn, SuperGroupData sg) throws Exception {
        return dal.insertSuperGroup(conn, this.clientIdentifier, sg);
    }

    public int insertGroup(Connection conn, GroupData group) throws Exception {
        return dal.insertGroup(conn, this.clientIdentifier, group);
    }

    public int insertGroupField(Connection conn, GroupField groupField, String groupIdentifier) throws Exception {
        return dal.insertGroupField(conn, this.clientIdentifier, groupField, groupIdentifier);
    }

    public void insertOrUpdateSetting(Connection conn, String key, String value) throws Exception {
        dal.insertOrUpdateSetting(conn, this.clientIdentifier, key, value);
    }

    public List<String> getFieldTypesAsStrings() throws Exception {

        // Unlike getFieldTypes, this returns an empty list rather than null when the DataLayer
        // returns no types.
        List<String> ret = new ArrayList<String>();

        Connection conn = null;

        try {
            conn = openConnection();

            List<FieldType> types = dal.getFieldTypes(conn, this.clientIdentifier);

            if (null != types) {
                for (FieldType type : types) {
                    // One description per type, in the order the DataLayer returned them.
                    ret.add(type.getDescription());
                }
            }

        } catch (Exception ex) {
            // The exception is rethrown unchanged; finally still closes the connection.
            throw ex;
        } finally {
            // Runs whether or not the query failed; conn is still null if openConnection itself
            // threw.
            closeConnection(conn);
        }

        return ret;
    }

    public List<FieldType> getFieldTypes() throws Exception {
        List<FieldType> ret = null;

        Connection conn = null;

        try {
            conn = openConnection();

            // Whatever the DataLayer returns, including null, is passed through.
            ret = dal.getFieldTypes(conn, this.clientIdentifier);

        } catch (Exception ex) {
            throw ex;
        } finally {
            closeConnection(conn);
        }

        return ret;
    }

    public List<SuperGroupData> getSuperGroups() throws Exception {
        List<SuperGroupData> ret = null;

        Connection conn = null;

        try {
            conn = openConnection();

            ret = dal.getSuperGroups(conn, this.clientIdentifier);

        } catch (Exception ex) {
            throw ex;
        } finally {
            closeConnection(conn);
        }

        return ret;
    }

    public List<GroupData> getGroups(boolean loadFields) throws Exception {

        List<GroupData> ret = null;

        Connection conn = null;

        try {
            conn = openConnection();

            ret = dal.getGroups(conn, this.clientIdentifier);

            if (ret != null) {
                // When loadFields is false, this method does not set the groups' fields.
                if (loadFields) {
                    for (GroupData group : ret) {
                        // Fields are fetched on the same open connection, one DataLayer call per
                        // group.
                        group.setFields(dal.getGroupFields(conn, this.clientIdentifier, group.getIdentifier()));
                    }
                }
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            closeConnection(conn);
        }

        return ret;
    }

    public List<AccountData> getAccounts(boolean loadFields) throws Exception {

        List<AccountData> ret = null;
        Connection conn = null;

        try {
            conn = openConnection();

            // Uses the accounts identifier from Globals directly rather than
            // this.clientIdentifier; the two are equal unless clientIdentifier is changed.
            ret = dal.getAccounts(conn, Globals.clientIdentifierAccounts);

            if (ret != null) {
                if (loadFields) {
                    for (AccountData account : ret) {
                        // Same pattern as getGroups: one field fetch per account on the shared
                        // connection.
                        account.setFields(dal.getAccountFields(conn, this.clientIdentifier, account.getIdentifier()));
                    }
                }
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            closeConnection(conn);
        }

        return ret;
    }

    protected Connection openConnection() throws Exception {
        return Application.getInstance().openConnection();
    }

    protected void closeConnection(Connection conn) throws Exception {
        // Unlike DatabaseApp, a failure while closing propagates to the caller.
        Application.getInstance().closeConnection(conn);
    }
}
