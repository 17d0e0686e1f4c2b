/*
 * Builds the reply to a client's restore request: once the PIN check passes, it reads field types,
 * super groups, groups and accounts from an AccountsApp and writes each as an XML property-list
 * fragment. processClientRequest hands straight to processRestoreRequest, which collects the
 * fragments in one buffer by calling the per-entity builders. It then wraps them with
 * getStartRestoreResponseBody into a complete plist document. A rejected PIN or any exception
 * yields a status body from the inherited getStatusResponseBody instead.
 */
package com.pelvavik.ibackup.sync;

import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.app.AccountsApp;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.FieldType;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.util.List;

import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.apache.commons.lang.StringEscapeUtils;

public class ProtocolAccountsRestoreVersion2 extends Protocol
{
    /**
     * Source of every list sent back, created once in the constructor and shared by all calls on
     * this handler.
     */
    protected AccountsApp app;
    
    public ProtocolAccountsRestoreVersion2(QuickBackup mainFrame) throws Exception
    {
        super(mainFrame);
        
        app = new AccountsApp();
        // Configured before any fetch, so every list read in processRestoreRequest is fetched with
        // this setting.
        app.setFetchDeleted(false);
    }
    
    //
    // Process the client's request.
    //
    @Override
    public ProtocolResponse processClientRequest(XMLPropertyListConfiguration config) throws Exception
    {
        return processRestoreRequest(config);
    }
    
    //
    // Process request to restore all data.
    //
    protected ProtocolResponse processRestoreRequest(XMLPropertyListConfiguration config) throws Exception
    {
        String clientName = config.getString(Protocol.paramClientName);
        // The numeric identifier is used both for the PIN check and to tag the returned
        // ProtocolResponse, so an unrecognised name affects both.
        int clientIdentifier = getClientIdentifierFromName(clientName);
        
        String visibleName = Application.getClientNameFromIdentifier(clientIdentifier);
        // Status text shown in the main window while the restore is built; nothing in this method
        // clears it.
        mainWindow.setOperationMessage(visibleName + " restore running...");
        
        String responseBody = null;
        
        try
        {
            // Holds only the key/value pairs that go inside the outer dict;
            // getStartRestoreResponseBody adds the header, status keys and closing tags
            // afterwards.
            StringBuffer buffer = new StringBuffer();
            
            // The PIN comes from the request's "pin" key, and the status picks one of the three
            // branches below; any other status leaves responseBody null.
            int authStatus = authenticate(mainWindow, Protocol.OperationRestore, config.getString("pin"), clientIdentifier);
            
            if(Protocol.AuthSuccess == authStatus)
            {
                buffer.append("<key>datatype</key>");
                buffer.append("<string>restore</string>");
                buffer.append("<key>pin</key>");
                buffer.append("<string>1234</string>");
                buffer.append("<key>ipaddress</key>");
                buffer.append("<string>203.0.113.10</string>");
                // fieldTypes is a flat array of plain strings, while fieldTypeObjects below sends
                // field types as dicts holding description and action.
                buffer.append("<key>fieldTypes</key>");
                buffer.append("<array>");
                
                List<String> fieldTypes = app.getFieldTypesAsStrings();
                for(String fieldType : fieldTypes)
                {
                    // Escaping keeps characters such as & or < from breaking the surrounding XML;
                    // for example "A&B" is written as "A&amp;B".
                    buffer.append("<string>" + StringEscapeUtils.escapeXml(fieldType) + "</string>");
                }
                
                buffer.append("</array>");
                buffer.append("<key>fieldTypeObjects</key>");
                buffer.append("<array>");
                
                List<FieldType> fieldTypeObjects = app.getFieldTypes();
                for(FieldType fieldType : fieldTypeObjects)
                {
                    buffer.append(getFieldTypeAsPlistDictionary(fieldType));
                }
                
                buffer.append("</array>");
                buffer.append("<key>superGroups</key>");
                buffer.append("<array>");
                
                // Sections are written in the order super groups, groups, accounts, which is the
                // order the backup handler reads and inserts them.
                List<SuperGroupData> superGroups = app.getSuperGroups();
                for(SuperGroupData group : superGroups)
                {
                    buffer.append(getSuperGroupAsPlistDictionary(group));
                }
                
                buffer.append("</array>");
                buffer.append("<key>groups</key>");
                buffer.append("<array>");
                
                List<GroupData> groups = app.getGroups(true);
                for(GroupData group : groups)
                {
                    buffer.append(getGroupAsPlistDictionary(group));
                }
                
                buffer.append("</array>");
                buffer.append("<key>accounts</key>");
                buffer.append("<array>");
                
                // Each account becomes one dict with its fields nested as an array; a null entry
                // in the list adds nothing, because the builder returns an empty string for it.
                List<AccountData> accounts = app.getAccounts(true);
                for(AccountData account : accounts)
                {
                    buffer.append(getAccountAsPlistDictionary(account));
                }
                
                buffer.append("</array>");
                
                // The success flag and message are fixed here, because this branch runs only after
                // authentication succeeded.
                responseBody = getStartRestoreResponseBody(buffer.toString(), true, "Restore completed.");
            }
            else if(Protocol.AuthFailedNoPin == authStatus)
            {
                responseBody = getStatusResponseBody(false, Protocol.NoPinReason);
            }
            else if(Protocol.AuthFailedWrongPin == authStatus)
            {
                responseBody = getStatusResponseBody(false, Protocol.WrongPinReason);
            }
        }
        catch(Exception ex)
        {
            // Any failure while fetching or building discards the partial buffer and reports only
            // the exception's localized message with a failure result.
            responseBody = getStatusResponseBody(false, ex.getLocalizedMessage());
        }
        
        // Built even when responseBody is null, so the caller always gets a response object tagged
        // as a restore reply.
        return new ProtocolResponse(clientIdentifier, responseBody, ProtocolResponse.RESPONSE_TO_RESTORE);
    }
    
    /**
     * Wraps a prebuilt fragment in a full plist document: header lines, then the serverName,
     * serverVersion, result and reason keys, then the fragment, then closing tags. The dict
     * argument must be bare key/value pairs without its own dict wrapper, since it goes straight
     * into the outer dict; success chooses SuccessResult or FailureResult for the result key.
     */
    protected String getStartRestoreResponseBody(String dict, boolean success, String reason)
    {
        String resultString = success ? Protocol.SuccessResult : Protocol.FailureResult;
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        buffer.append("<plist version=\"1.0\">\n");
        buffer.append("<dict>\n");
        buffer.append("<key>serverName</key><string>" + ServerName + "</string>\n");
        buffer.append("<key>serverVersion</key><string>" + ServerVersion + "</string>\n");
        buffer.append("<key>result</key><string>" + resultString + "</string>\n");
        buffer.append("<key>reason</key><string>" + reason + "</string>\n");
        // The data keys sit at the same level as the four status keys, so a client finds status
        // and data in one dict.
        buffer.append(dict);
        buffer.append("</dict>\n");
        buffer.append("</plist>\n");
        
        return buffer.toString();
    }
    
    /**
     * Returns an empty string for null input, so the caller's loop can append unconditionally. The
     * integer action is written as plist string text, not an integer element; for example action 3
     * becomes <string>3</string>.
     */
    private String getFieldTypeAsPlistDictionary(FieldType fieldType)
    {
        StringBuffer buffer = new StringBuffer();
        
        if(null != fieldType)
        {
            buffer.append("<dict>");
            buffer.append("<key>description</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(fieldType.getDescription()) + "</string>");
            buffer.append("<key>action</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(Integer.toString(fieldType.getAction())) + "</string>");
            buffer.append("</dict>");
        }
        
        return buffer.toString();
    }
    
    /**
     * Writes description, identifier and the four extra values, each escaped, as string entries of
     * a single dict; null input gives an empty string.
     */
    protected String getSuperGroupAsPlistDictionary(SuperGroupData group)
    {
        StringBuffer buffer = new StringBuffer();
        
        if(null != group)
        {
            buffer.append("<dict>");
            buffer.append("<key>description</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getDescription()) + "</string>");
            buffer.append("<key>identifier</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getIdentifier()) + "</string>");
            buffer.append("<key>extra1</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra1()) + "</string>");
            buffer.append("<key>extra2</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra2()) + "</string>");
            buffer.append("<key>extra3</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra3()) + "</string>");
            buffer.append("<key>extra4</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra4()) + "</string>");
            buffer.append("</dict>");
        }
        
        return buffer.toString();
    }
    
    /**
     * Like the super-group builder, plus iconName, the position as text and a nested fields array.
     * When getFields() returns null the array is still written, empty, so the client always finds
     * a fields key.
     */
    protected String getGroupAsPlistDictionary(GroupData group)
    {
        StringBuffer buffer = new StringBuffer();
        
        if(group != null)
        {
            buffer.append("<dict>");
            buffer.append("<key>description</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getDescription()) + "</string>");
            buffer.append("<key>identifier</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getIdentifier()) + "</string>");
            buffer.append("<key>iconName</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getIconName()) + "</string>");
            buffer.append("<key>position</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(Integer.toString(group.getPosition())) + "</string>");
            buffer.append("<key>extra1</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra1()) + "</string>");
            buffer.append("<key>extra2</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra2()) + "</string>");
            buffer.append("<key>extra3</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra3()) + "</string>");
            buffer.append("<key>extra4</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra4()) + "</string>");
            buffer.append("<key>fields</key>");
            buffer.append("<array>");
            
            if(group.getFields() != null)
            {
                for(GroupField field : group.getFields())
                {
                    // Each group field carries its type and its stored position, which the backup
                    // handler reads back as given.
                    buffer.append("<dict>");
                    buffer.append("<key>type</key><string>" + StringEscapeUtils.escapeXml(field.getType()) + "</string>");
                    buffer.append("<key>position</key><string>" + StringEscapeUtils.escapeXml(Integer.toString(field.getPosition())) + "</string>");
                    buffer.append("</dict>");
                }
            }
            
            buffer.append("</array>");
            buffer.append("</dict>");
        }
        
        return buffer.toString();
    }
    
    /**
     * Mirrors the group builder for accounts: escaped name, groupIdentifier and extras, then a
     * fields array that is written empty when getFields() returns null.
     */
    protected String getAccountAsPlistDictionary(AccountData account)
    {
        StringBuffer buffer = new StringBuffer();
        
        if(account != null)
        {
            buffer.append("<dict>");
            buffer.append("<key>name</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(account.getName()) + "</string>");
            buffer.append("<key>groupIdentifier</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(account.getGroupIdentifier()) + "</string>");
            buffer.append("<key>extra1</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(account.getExtra1()) + "</string>");
            buffer.append("<key>extra2</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(account.getExtra2()) + "</string>");
            buffer.append("<key>extra3</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(account.getExtra3()) + "</string>");
            buffer.append("<key>extra4</key>");
            buffer.append("<string>" + StringEscapeUtils.escapeXml(account.getExtra4()) + "</string>");
            buffer.append("<key>fields</key>");
            buffer.append("<array>");
            
            if(account.getFields() != null)
            {
                // Account fields carry type and value but no position; the backup handler numbers
                // them by their index in this array, so the order written here is the order they
                // are stored in.
                for(AccountField field : account.getFields())
                {
                    buffer.append("<dict>");
                    buffer.append("<key>type</key><string>" + escapeXml(field.getType()) + "</string>");
                    buffer.append("<key>value</key><string>" + escapeXml(field.getValue()) + "</string>");
                    buffer.append("</dict>");
                }
            }
            
            buffer.append("</array>");
            buffer.append("</dict>");
        }
        
        return buffer.toString();
    }
}
