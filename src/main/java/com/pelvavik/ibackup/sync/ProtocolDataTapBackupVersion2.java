/*
 * Stores a client's full backup: once the PIN check passes, it wipes the repository and inserts
 * the super groups, groups and accounts read from the request's property list, all in one database
 * transaction. processClientRequest runs processStartBackupRequest and then URL-encodes the status
 * reply, keeping the plain text alongside it. processStartBackupRequest owns the connection: it
 * opens it, passes it to each backup method in a fixed order, commits, rolls back on an exception
 * and closes it in every case. Each backup method walks one array of dicts, builds an entity per
 * dict and hands it to the shared DataTapSyncApp.
 */
package com.pelvavik.ibackup.sync;

import com.pelvavik.ibackup.Format;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.datatap.DataTapSyncApp;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.FieldType;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;

public class ProtocolDataTapBackupVersion2 extends Protocol
{
    /**
     * Target of the initial wipe and of every insert, always working through the connection passed
     * in by the caller.
     */
    protected DataTapSyncApp app;
    
    public ProtocolDataTapBackupVersion2(QuickBackup mainFrame) throws Exception
    {
        super(mainFrame);
        
        app = new DataTapSyncApp();
        app.setFetchDeleted(false);
    }
    
    //
    // Process the client's request.
    //
    @Override
    public ProtocolResponse processClientRequest(XMLPropertyListConfiguration config) throws Exception
    {
        ProtocolResponse response = processStartBackupRequest(config);
        // The plain text is stored with setUnencodedResponseText before the response text is
        // replaced by its Format.urlEncode form, so both versions stay on the response.
        response.setUnencodedResponseText(response.getResponseText());
        
        String encodedText = Format.urlEncode(response.getResponseText());
        response.setResponseText(encodedText);
        
        return response;
    }
    
    //
    // Processes the StartBackup request.
    //
    protected ProtocolResponse processStartBackupRequest(XMLPropertyListConfiguration config) throws Exception
    {
        Connection connection = null;
        
        boolean success = true;
        String reason = "Backup completed.";
        
        // 
        // Find client identifier.
        //
        String clientName = config.getString(Protocol.paramClientName);
        int clientIdentifier = getClientIdentifierFromName(clientName);
        
        String visibleName = Application.getClientNameFromIdentifier(clientIdentifier);
        mainWindow.setOperationMessage(visibleName + " backup running...");
        
        try
        {
            // With this off, a missing key makes getString return null instead of throwing, so
            // absent text keys reach the entity setters as null; a missing number still fails
            // later in Integer.parseInt.
            config.setThrowExceptionOnMissing(false);
            
            int authStatus = authenticate(mainWindow, Protocol.OperationBackup, config.getString("pin"), clientIdentifier);
            if(Protocol.AuthSuccess == authStatus)
            {
                connection = Application.getInstance().openConnection();
                // Autocommit is turned off so the wipe and all inserts form one transaction:
                // either the new backup replaces the old data as a whole or, after a rollback, the
                // old data remains.
                connection.setAutoCommit(false);
                
                // Destroy all data in the repository.
                app.destroyAllRecords(connection);
                
                // Update our backup data.            
                backupSuperGroups(connection, config);
                backupGroups(connection, config);
                backupAccounts(connection,config);
                
                // The PIN sent with this backup is saved as the password setting inside the same
                // transaction, so it takes effect only if the commit succeeds.
                app.insertOrUpdateSetting(connection, Application.SETTINGS_PASSWORD, config.getString("pin"));
                
                connection.commit();
                // Autocommit is restored before the connection is handed to closeConnection.
                connection.setAutoCommit(true);
            }
            else if(Protocol.AuthFailedNoPin == authStatus)
            {
                success = false;
                reason = Protocol.NoPinReason;
            }
            else if(Protocol.AuthFailedWrongPin == authStatus)
            {
                success = false;
                reason = Protocol.WrongPinReason;
            }
        }
        catch(Exception ex)
        {
            // connection is still null when authentication failed or opening it threw, and then
            // there is nothing to roll back.
            if(null != connection)
            {
                connection.rollback();
            }
            
            success = false;
            // The exception text becomes the reason the client sees; for example a group position
            // of "x" ends up here as a NumberFormatException message.
            reason = ex.getLocalizedMessage();
            
            Log.error("Error in protocol handler processRequestStartBackupVersion2.", ex);
        }
        finally
        {
            // Runs on every path, including a rejected PIN where connection is still null.
            Application.getInstance().closeConnection(connection);
        }
        
        // Only a status body is returned; none of the stored data is echoed back.
        return new ProtocolResponse(clientIdentifier, getStatusResponseBody(success, reason), ProtocolResponse.RESPONSE_TO_BACKUP);
    }
    
    //
    // Backup all FieldType objects from the client.
    //
    protected void backupFieldTypes(Connection connection, XMLPropertyListConfiguration config) throws Exception
    {
        List list = config.getList("fieldTypeObjects");
        if(null != list)
        {
            Iterator iterator = list.iterator();
            while(iterator.hasNext())
            {
                Object obj = iterator.next();
                Configuration dictionary = (Configuration)obj;
                
                FieldType fieldType = new FieldType();
                fieldType.setDescription(dictionary.getString("description"));
                // A missing or non-numeric action makes Integer.parseInt throw, ending the loop at
                // that dict.
                fieldType.setAction(Integer.parseInt(dictionary.getString("action")));
                
                app.insertFieldType(connection, fieldType);
            }
        }
    }
    
    //
    // Backup all AccountData object from the client.
    //
    protected void backupAccounts(Connection connection, XMLPropertyListConfiguration config) throws Exception
    {
        // Each account dict yields one account row followed by its field rows.
        List list = config.getList("accounts");
        if(null != list)
        {
            Iterator iterator = list.iterator();
            while(iterator.hasNext())
            {
                Object obj = iterator.next();
                Configuration dictionary = (Configuration)obj;
                
                AccountData accountData = new AccountData();
                accountData.setName(dictionary.getString("name"));
                accountData.setGroupIdentifier(dictionary.getString("groupIdentifier"));
                accountData.setExtra1(dictionary.getString("extra1", null));
                accountData.setExtra2(dictionary.getString("extra2", null));
                accountData.setExtra3(dictionary.getString("extra3", null));
                accountData.setExtra4(dictionary.getString("extra4", null));
                
                // The id returned by insertAccount is what ties each following field insert to
                // this account.
                int accountId = app.insertAccount(connection, accountData);
                
                List fieldsList = dictionary.getList("fields");
                if(null != fieldsList)
                {
                    // Field positions come from array order, not from the dict: three fields are
                    // stored at positions 0, 1 and 2.
                    int positionInList = 0;
                    Iterator fieldsIterator = fieldsList.iterator();
                    while(fieldsIterator.hasNext())
                    {
                        Object fieldObj = fieldsIterator.next();
                        Configuration fieldDictionary = (Configuration)fieldObj;
                        
                        AccountField accountField = new AccountField();
                        accountField.setType(fieldDictionary.getString("type"));
                        accountField.setValue(fieldDictionary.getString("value"));
                        
                        app.insertAccountField(connection, accountField, accountId, positionInList++);
                    }
                }
            }
        }
    }
    
    //
    // Backup all SuperGroupData object from the client.
    //
    protected void backupSuperGroups(Connection connection, XMLPropertyListConfiguration config) throws Exception
    {
        List list = config.getList("superGroups");
        if(null != list)
        {
            Iterator iterator = list.iterator();
            while(iterator.hasNext())
            {
                Object obj = iterator.next();
                Configuration dictionary = (Configuration)obj;
                
                SuperGroupData superGroupData = new SuperGroupData();
                // identifier and description are read without a default, while the extras fall
                // back to null explicitly when absent.
                superGroupData.setIdentifier(dictionary.getString("identifier"));
                superGroupData.setDescription(dictionary.getString("description"));
                superGroupData.setExtra1(dictionary.getString("extra1", null));
                superGroupData.setExtra2(dictionary.getString("extra2", null));
                superGroupData.setExtra3(dictionary.getString("extra3", null));
                superGroupData.setExtra4(dictionary.getString("extra4", null));
                
                app.insertSuperGroup(connection, superGroupData);
            }
        }
    }
    
    //
    // Backup all GroupData objects from the client.
    //
    protected void backupGroups(Connection connection, XMLPropertyListConfiguration config) throws Exception
    {
        List list = config.getList("groups");
        if(null != list)
        {
            Iterator iterator = list.iterator();
            while(iterator.hasNext())
            {
                Object obj = iterator.next();
                Configuration dictionary = (Configuration)obj;
                
                GroupData groupData = new GroupData();
                groupData.setIdentifier(dictionary.getString("identifier"));
                groupData.setDescription(dictionary.getString("description"));
                groupData.setIconName(dictionary.getString("iconName"));
                
                // position is required: a missing or non-numeric value throws from
                // Integer.parseInt, which aborts the whole backup and rolls it back.
                String positionAsString = dictionary.getString("position");
                int position = Integer.parseInt(positionAsString);
                groupData.setPosition(position);
                
                groupData.setExtra1(dictionary.getString("extra1", null));
                groupData.setExtra2(dictionary.getString("extra2", null));
                groupData.setExtra3(dictionary.getString("extra3", null));
                groupData.setExtra4(dictionary.getString("extra4", null));
                
                app.insertGroup(connection, groupData);
                
                List fieldsList = dictionary.getList("fields");
                if(null != fieldsList)
                {
                    Iterator fieldsIterator = fieldsList.iterator();
                    while(fieldsIterator.hasNext())
                    {
                        Object fieldObj = fieldsIterator.next();
                        Configuration fieldDictionary = (Configuration)fieldObj;
                        
                        GroupField groupField = new GroupField();
                        // Group fields are linked by the group's identifier taken from the dict,
                        // not by a value returned from insertGroup.
                        groupField.setGroupIdentifier(groupData.getIdentifier());
                        groupField.setType(fieldDictionary.getString("type"));
                        
                        // Unlike account fields, group fields keep the position the client sent; a
                        // dict with position "2" is stored at position 2 whatever its index in the
                        // array.
                        String fieldPositionAsString = fieldDictionary.getString("position");
                        int fieldPositionAsInt = Integer.parseInt(fieldPositionAsString);
                        groupField.setPosition(fieldPositionAsInt);
                        
                        app.insertGroupField(connection, groupField, groupData.getIdentifier());
                    }
                }
            }
        }
    }
}
