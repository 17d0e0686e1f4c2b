package com.pelvavik.ibackup.sync;

import com.pelvavik.ibackup.Format;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.app.AccountsApp;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.FieldType;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.sql.Connection;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;

/**
 * Defines operations to process Accounts client requests to back up data,
 * protocol version 2.
 */
public class ProtocolAccountsBackupVersion2 extends Protocol {
	
	protected AccountsApp app = new AccountsApp();

	/**
	 * Calls parent's constructor to ensure the main window reference is
	 * not null.
	 * 
	 * @param mainFrame See {@link Protocol#mainWindow}.
	 * @throws Exception If the main window is not set.
	 */
	public ProtocolAccountsBackupVersion2(QuickBackup mainFrame) throws Exception
	{
		super(mainFrame);
		
		// Deleted records are not fetched.
		this.app.setFetchDeleted(false);
	}
	
	@Override
	public ProtocolResponse processClientRequest(
			XMLPropertyListConfiguration request) throws Exception 
	{
		ProtocolResponse response = processStartBackupRequest( request );
		// Keep the unencoded response, then URL-encode the response text.
		response.setUnencodedResponseText( response.getResponseText() );
		String encodedText = Format.urlEncode( 
				response.getResponseText() );
		response.setResponseText(encodedText);
		return response;
	}
	
	/**
	 * Processes a request that was sent by an Accounts app to back up data.
	 * Sets the operation message in the main window to keep users posted about
	 * the backup process. Applies PIN logic:
	 *   + If user has a PIN on phone, we use it to authorize the operation.
	 *   + If user has no PIN on phone, the backup fails.
	 * 
	 * @param request The XML request as received from the client.
	 * @return {@link ProtocolResponse}.
	 * @throws Exception If the client name is missing or not recognized, or
	 * the rollback fails. 
	 */
	protected ProtocolResponse processStartBackupRequest(
		XMLPropertyListConfiguration request) throws Exception 
	{
		// Process the synchronization request.
		Connection conn = null;
		boolean success = true;
		String reason = "Backup completed.";				
		
		// Set operation to display during backup.
		int clientIdentifier = getClientIdentifierFromName(
				request.getString( Protocol.paramClientName ) );
		String visibleName = Application.getClientNameFromIdentifier(clientIdentifier);
		mainWindow.setOperationMessage(visibleName + " backup running...");
		
		try
		{
			request.setThrowExceptionOnMissing(false);
			int status = authenticate( 
					mainWindow, 
					OperationBackup,
					request.getString("pin"), 
					clientIdentifier );
			
			// Process the request.
			if ( AuthSuccess == status )
			{
				// Open DB connection in a transaction.
				conn = Application.getInstance().openConnection();
				conn.setAutoCommit(false);
				
				// Remove old data, the backup replaces all records.
				app.destroyAllRecords(conn);
				
				// Store the data from the XML request; any failure rolls back
				// the whole backup.
				backupFieldTypes(conn, request);
				backupAccounts(conn, request);
				backupSuperGroups(conn, request);
				backupGroups(conn, request);
				
				// Update iBackup password to client's password.
				app.insertOrUpdateSetting(
						conn, 
						Application.SETTINGS_PASSWORD, 
						request.getString("pin"));
				
				// Commit everything. 
				conn.commit();
				conn.setAutoCommit(true);
			
				// Otherwise if auth failed, return a failure message.
			}
			else if ( AuthFailedNoPin == status )
			{
				success = false;
				reason = NoPinReason;
			}
			else if ( AuthFailedWrongPin == status )
			{
				success = false;
				reason = WrongPinReason;
			}
		}
		catch (Exception ex)
		{
			// Roll back and report the failure to the client.
			if ( conn != null )
				conn.rollback();
			
			success = false;
			reason = ex.getLocalizedMessage();
			
			// Log the error.
			Log.error(
					"Error in protocol handler processRequestStartBackupVersion2.", 
					ex);
		}
		finally
		{
			Application.getInstance().closeConnection(conn);
		}
		
		return new ProtocolResponse(
				clientIdentifier, 
				getStatusResponseBody(success, reason), 
				ProtocolResponse.RESPONSE_TO_BACKUP);
	}
	
	/**
	 * Backs up accounts field types, from XML to DB.
	 * 
	 * @param conn The open DB connection.
	 * @param request See {@link Protocol#processClientRequest(
	 * XMLPropertyListConfiguration)}.
	 * @throws Exception On DB error while processing the request.
	 */
	protected void backupFieldTypes(
		Connection conn, 
		XMLPropertyListConfiguration request) throws Exception
	{
		// Store field types.
		List fieldTypeObjects = request.getList("fieldTypeObjects");
		if ( fieldTypeObjects != null )
			for ( Object fieldTypeObject : fieldTypeObjects )
			{
				Configuration fieldTypeDict = (Configuration)fieldTypeObject;
				
				// Create field type record.
				FieldType fieldType = new FieldType();
				fieldType.setDescription( fieldTypeDict.getString("description") );
				fieldType.setAction( Integer.parseInt(
						fieldTypeDict.getString("action")) );
				
				// Save.
				app.insertFieldType(conn, fieldType);
			}
	}
	
	/**
	 * Backs up accounts.
	 * 
	 * @param conn The open DB connection.
	 * @param request See {@link Protocol#processClientRequest(
	 * XMLPropertyListConfiguration)}.
	 * @throws Exception On DB error while processing the request.
	 */
	protected void backupAccounts(
			Connection conn, 
			XMLPropertyListConfiguration request) throws Exception
	{
		// Backup accounts. 
		List accounts = request.getList("accounts");
		if ( accounts != null )
		{
			for ( Object accountObject : accounts )
			{
				Configuration account = (Configuration)accountObject;
				
				// Create account.
				AccountData accountData = new AccountData();
				accountData.setName( account.getString("name") );
				accountData.setGroupIdentifier( account.getString("groupIdentifier") );
				accountData.setExtra1( account.getString("extra1", null) );
				accountData.setExtra2( account.getString("extra2", null) );
				accountData.setExtra3( account.getString("extra3", null) );
				accountData.setExtra4( account.getString("extra4", null) );
				
				// Save.
				int accountId = app.insertAccount(conn, accountData);
				
				// Same thing for account's fields.
				List accountFields = account.getList("fields");
				if ( accountFields != null )
				{
					int fieldPosition = 0;
					for (Object accountFieldObject : accountFields )
					{
						Configuration accountFieldConfig = 
							(Configuration)accountFieldObject;
						AccountField accountField = new AccountField();
						accountField.setType( accountFieldConfig.getString("type") );
						accountField.setValue( accountFieldConfig.getString("value") );
						
						app.insertAccountField(
								conn, accountField, accountId, 
								fieldPosition++);
					}
				}
			}
		}
	}
	
	/**
	 * Backs up super groups.
	 * 
	 * @param conn The open DB connection.
	 * @param request See {@link Protocol#processClientRequest(
	 * XMLPropertyListConfiguration)}.
	 * @throws Exception On DB error while processing the request.
	 */
	protected void backupSuperGroups(
			Connection conn, 
			XMLPropertyListConfiguration request) throws Exception
	{
		// Store super groups.
		List superGroups = request.getList("superGroups");
		if ( superGroups != null )
			for ( Object superGroupObject : superGroups )
			{
				Configuration superGroupDict = (Configuration)superGroupObject;
				
				// Create super group record.
				SuperGroupData superGroupData = new SuperGroupData();
				superGroupData.setIdentifier( 
						superGroupDict.getString("identifier") );
				superGroupData.setDescription( 
						superGroupDict.getString("description") );
				superGroupData.setExtra1( superGroupDict.getString("extra1", null) );
				superGroupData.setExtra2( superGroupDict.getString("extra2", null) );
				superGroupData.setExtra3( superGroupDict.getString("extra3", null) );
				superGroupData.setExtra4( superGroupDict.getString("extra4", null) );
				
				// Save.
				app.insertSuperGroup(conn, superGroupData);
			}
	}
	
	/**
	 * Backs up groups.
	 * 
	 * @param conn The open DB connection.
	 * @param request See {@link Protocol#processClientRequest(
	 * XMLPropertyListConfiguration)}.
	 * @throws Exception On DB error while processing the request.
	 */
	protected void backupGroups(
			Connection conn, 
			XMLPropertyListConfiguration request) throws Exception
	{
		// Store groups.
		List groups = request.getList("groups");
		if ( groups != null )
			for ( Object groupObject : groups )
			{
				Configuration groupDict = (Configuration)groupObject;
				
				// Create group record.
				GroupData groupData = new GroupData();
				groupData.setIdentifier( groupDict.getString("identifier") );
				groupData.setDescription( groupDict.getString("description") );
				groupData.setIconName( groupDict.getString("iconName") );
				String positionAsString = groupDict.getString("position");
				groupData.setPosition( Integer.parseInt(positionAsString) );
				groupData.setExtra1( groupDict.getString("extra1", null) );
				groupData.setExtra2( groupDict.getString("extra2", null) );
				groupData.setExtra3( groupDict.getString("extra3", null) );
				groupData.setExtra4( groupDict.getString("extra4", null) );
				
				
				// Save.
				app.insertGroup(conn, groupData);
				
				// Save group fields.
				List groupFields = groupDict.getList("fields");
				if ( groupFields != null )
					for ( Object groupFieldObject : groupFields )
					{
						Configuration groupFieldDict = 
							(Configuration)groupFieldObject;
						
						// Create group field record.
						GroupField groupField = new GroupField();
						groupField.setGroupIdentifier( groupData.getIdentifier() );
						groupField.setType( groupFieldDict.getString("type") );
						String fieldPositionAsString = groupFieldDict.getString("position"); 
						int fieldPositionAsInt = Integer.parseInt(fieldPositionAsString);
						groupField.setPosition(fieldPositionAsInt);
						
						// Save.
						app.insertGroupField( 
								conn, groupField, groupData.getIdentifier() );
					}
			}
	}

}
