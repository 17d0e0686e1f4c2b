/*
 * Receives a client's backup request as a parsed property list, checks the client's pin, and
 * writes the client's super groups, groups and accounts into the database. processClientRequest
 * hands the request to processStartBackupRequest. That method opens one connection with autocommit
 * off and calls backupSuperGroups, backupGroups and backupAccounts in that order, then saves the
 * pin as a setting and commits. Each backup method turns every dictionary in its list into an
 * entity and either destroys the stored record when the entity is marked deleted or inserts or
 * updates it. Any exception after the connection opens rolls the whole transaction back, and every
 * handled outcome becomes a status response body.
 */
package com.pelvavik.ibackup.sync;

import com.pelvavik.ibackup.Format;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.datatap.DataTapSyncApp;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.GroupOrderBySpec;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;

public class ProtocolDataTapBackupVersion3 extends Protocol {
	
	/**
	 * Data access object shared by all three backup methods; the constructor turns its
	 * fetch-deleted flag on.
	 */
	protected DataTapSyncApp app = new DataTapSyncApp();
	
	public ProtocolDataTapBackupVersion3(QuickBackup mainFrame) throws Exception {
		super(mainFrame);
		app.setFetchDeleted(true);
	}
	
	/**
	 * Processes a backup request and returns the response with its text URL-encoded;
	 * the unencoded text is kept as the unencoded response text.
	 */
	@Override
	public ProtocolResponse processClientRequest(XMLPropertyListConfiguration request) throws Exception {
		ProtocolResponse response = processStartBackupRequest(request);
		// The raw status text is saved before encoding so the response carries both forms; doing
		// this after setResponseText would store the encoded text twice.
		response.setUnencodedResponseText(response.getResponseText());
		String encodedText = Format.urlEncode(response.getResponseText());
		response.setResponseText(encodedText);
		return response;
	}
	/**
	 * Stores the super groups, groups and accounts of the request in a single
	 * database transaction and returns a status response.
	 */
	protected ProtocolResponse processStartBackupRequest(XMLPropertyListConfiguration request) throws Exception {
		Log.debug("ProtocolDataTapBackupVersion3.processStartBackupRequest()..."); 
		Connection conn = null;
		//default to success, set to false if there is an error
		boolean success = true;
		//generic reason of success response, it may be replaced by a failure
		//reason in case of errors
		String reason = "Backup completed.";
		// These lookups run outside the try block, so a failure here propagates to the caller
		// instead of becoming a failure response.
		int clientIdentifier = getClientIdentifierFromName(request.getString(Protocol.paramClientName));
		String visibleName = Application.getClientNameFromIdentifier(clientIdentifier);
		mainWindow.setOperationMessage(visibleName+" backup running...");
		
		try {
			// Makes getString return null for absent keys instead of throwing, which the null
			// checks in the backup methods rely on.
			request.setThrowExceptionOnMissing(false);
			int status = authenticate(mainWindow,Protocol.OperationBackup,request.getString("pin"),clientIdentifier);
			if(Protocol.AuthSuccess == status) {
				Log.debug("opening connection with transaction control, setting autocommit=false...");
				conn = Application.getInstance().openConnection();
				// With autocommit off, every write from the three backup methods and the pin
				// setting is committed or rolled back as one unit.
				conn.setAutoCommit(false);
				
				// Runs in this fixed order within the single transaction; accounts, which carry a
				// group identifier, are written after the groups.
				backupSuperGroups(conn,request);
				backupGroups(conn,request);
				backupAccounts(conn,request);
				//save password or pincode
				app.insertOrUpdateSetting(conn, Application.SETTINGS_PASSWORD, request.getString("pin")); 
				Log.debug("Committing database transaction...");
				conn.commit();
				// Autocommit is switched back on before closeConnection receives the connection.
				conn.setAutoCommit(true);
			} else {
				if(Protocol.AuthFailedNoPin == status) {
					Log.debug("User authentication failed, no pin/password received from client application!");
					success = false;
					reason = Protocol.NoPinReason;
				}
				if(Protocol.AuthFailedWrongPin == status) {
					Log.debug("User authentication failed, pin/password not matching!");
					success = false;
					reason = Protocol.WrongPinReason;
				}
			}
		} catch (Exception ex) {
			// conn is still null when authentication failed or openConnection threw, so there is
			// nothing to roll back.
			if(conn != null) {
				Log.debug("Rolling back database transaction...");
				conn.rollback();
			}
			success = false;
			// The exception's localized message becomes the reason sent back to the client.
			reason = ex.getLocalizedMessage();
			Log.error("Error in protocol handler processRequestStartBackupVersion2.",ex);
		} finally {
			Log.debug("Closing database connection...");
			// Reached on every path, including the authentication-failure path, where conn is
			// still null.
			Application.getInstance().closeConnection(conn);
		}
		// success stays true unless one of the failure branches above cleared it.
		return new ProtocolResponse(clientIdentifier, getStatusResponseBody(success, reason), ProtocolResponse.RESPONSE_TO_BACKUP);
	}
	
	
	/**
	 * Reads the superGroups array; an absent key yields null and nothing is written. Each element
	 * must be a dictionary Configuration. position and deleted arrive as strings and are parsed,
	 * so a value such as "x" throws NumberFormatException, which rolls back the whole backup.
	 */
	protected void backupSuperGroups(Connection conn,XMLPropertyListConfiguration request) throws Exception {
		List superGroups = request.getList("superGroups");
		if(superGroups != null) {
			for(Object superGroupObject : superGroups) {
				Configuration superGroupDict = (Configuration)superGroupObject;
				
				SuperGroupData superGroupData = new SuperGroupData();
				superGroupData.setIdentifier(superGroupDict.getString("identifier"));
				superGroupData.setDescription(superGroupDict.getString("description"));
				superGroupData.setIconName(superGroupDict.getString("iconName"));
				superGroupData.setNotes(superGroupDict.getString("notes"));
				String positionAsString = superGroupDict.getString("position");
				if(positionAsString != null) {
					superGroupData.setPosition(Integer.parseInt(positionAsString));
				}
				// An absent deleted key leaves the entity's default deleted state untouched.
				String deletedAsString = superGroupDict.getString("deleted",null);
				if(deletedAsString != null) {
					superGroupData.setDeleted(Integer.parseInt(deletedAsString));
				}
				superGroupData.setExtra1(superGroupDict.getString("extra1",null));
				superGroupData.setExtra2(superGroupDict.getString("extra2",null));
				superGroupData.setExtra3(superGroupDict.getString("extra3",null));
				superGroupData.setExtra4(superGroupDict.getString("extra4",null));
				
				// A deleted super group is removed by identifier alone, so its other parsed values
				// are not used.
				if(superGroupData.isDeleted()) {
					app.destroySuperGroup(conn,superGroupData.getIdentifier());
				} else {
					app.insertOrUpdateSuperGroup(conn,superGroupData);
				}
			}
		}
	}
	
	/**
	 * Builds each group together with its nested fields and orderBySpecs lists. Each child is
	 * given the group's identifier, which links it to the group.
	 */
	protected void backupGroups(Connection conn,XMLPropertyListConfiguration request) throws Exception {
		List groups = request.getList("groups");
		if(groups != null) {
			for(Object groupObject : groups) {
				Configuration groupDict = (Configuration)groupObject;
				
				GroupData groupData = new GroupData();
				groupData.setIdentifier(groupDict.getString("identifier",null));
				groupData.setDescription(groupDict.getString("description",null));
				groupData.setIconName(groupDict.getString("iconName",null));
				groupData.setNotes(groupDict.getString("notes",null));
				groupData.setColor(groupDict.getString("color",null));
				String positionAsString = groupDict.getString("position",null);
				if(positionAsString != null) {
					groupData.setPosition(Integer.parseInt(positionAsString));
				}
				String deletedAsString = groupDict.getString("deleted",null);
				if(deletedAsString != null) {
					groupData.setDeleted(Integer.parseInt(deletedAsString));
				}
				groupData.setExtra1(groupDict.getString("extra1",null));
				groupData.setExtra2(groupDict.getString("extra2",null));
				groupData.setExtra3(groupDict.getString("extra3",null));
				groupData.setExtra4(groupDict.getString("extra4",null));
				
				List groupFields = groupDict.getList("fields");
				if(groupFields != null) {
					List<GroupField> fields = new ArrayList<GroupField>();
					for(Object groupFieldObject : groupFields) {
						Configuration groupFieldDict = (Configuration)groupFieldObject;
						
						GroupField groupField = new GroupField();
						groupField.setGroupIdentifier(groupData.getIdentifier());
						groupField.setType(groupFieldDict.getString("type"));
						String fieldPositionAsString = groupFieldDict.getString("position");
						// position has no null check here, unlike the other numeric keys; a
						// missing key gives null and Integer.parseInt throws, which aborts the
						// transaction.
						int fieldPositionAsInt = Integer.parseInt(fieldPositionAsString);
						groupField.setPosition(fieldPositionAsInt);
						groupField.setExtra1(groupFieldDict.getString("extra1",null));
						groupField.setExtra2(groupFieldDict.getString("extra2",null));
						groupField.setExtra3(groupFieldDict.getString("extra3",null));
						groupField.setExtra4(groupFieldDict.getString("extra4",null));
						String fieldDeletedAsString = groupFieldDict.getString("deleted",null);
						if(fieldDeletedAsString != null) {
							groupField.setDeleted(Integer.parseInt(fieldDeletedAsString));
						}
						fields.add(groupField);
					}
					// Fields are set only when the request contains a fields list; otherwise the
					// GroupData keeps its default.
					groupData.setFields(fields);
				}
				
				List groupOrderBySpecs = groupDict.getList("orderBySpecs");
				if(groupOrderBySpecs != null) {
					List<GroupOrderBySpec> specs = new ArrayList<GroupOrderBySpec>();
					for(Object groupOrderBySpecObject : groupOrderBySpecs) {
						Configuration groupOrderBySpecDict = (Configuration)groupOrderBySpecObject;
						
						GroupOrderBySpec spec = new GroupOrderBySpec();
						spec.setGroupIdentifier(groupData.getIdentifier());
						// The label is read from the key fieldLabel, not label.
						spec.setLabel(groupOrderBySpecDict.getString("fieldLabel"));
						String specPositionAsString = groupOrderBySpecDict.getString("position",null);
						if(specPositionAsString != null) {
							spec.setPosition(Integer.parseInt(specPositionAsString));
						}
						String specDirectionAsString = groupOrderBySpecDict.getString("direction",null);
						if(specDirectionAsString != null) {
							spec.setDirection(Integer.parseInt(specDirectionAsString));
						}
						String specDeletedAsString = groupOrderBySpecDict.getString("deleted",null);
						if(specDeletedAsString != null) {
							spec.setDeleted(Integer.parseInt(specDeletedAsString));
						}
						
						specs.add(spec);
					}
					groupData.setOrderBySpecs(specs);
				}
				
				// As with super groups, the parsed fields and specs are not used when the group is
				// destroyed.
				if(groupData.isDeleted()) {
					app.destroyGroup(conn,groupData.getIdentifier());
				} else {
					app.insertOrUpdateGroup(conn,groupData);
				}
			}
		}
	}
	
	/**
	 * Accounts have no identifier key; they are identified by their name together with their
	 * groupIdentifier.
	 */
	protected void backupAccounts(Connection conn,XMLPropertyListConfiguration request) throws Exception {
		List accounts = request.getList("accounts");
		if(accounts != null) {
			for(Object accountObject : accounts) {
				Configuration accountDict = (Configuration)accountObject;
				
				AccountData accountData = new AccountData();
				accountData.setName(accountDict.getString("name"));
				accountData.setGroupIdentifier(accountDict.getString("groupIdentifier"));
				String accountDeletedAsString = accountDict.getString("deleted",null);
				if(accountDeletedAsString != null) {
					accountData.setDeleted(Integer.parseInt(accountDeletedAsString));
				}
				accountData.setExtra1(accountDict.getString("extra1",null));
				accountData.setExtra2(accountDict.getString("extra2",null));
				accountData.setExtra3(accountDict.getString("extra3",null));
				accountData.setExtra4(accountDict.getString("extra4",null));
				
				List accountFields = accountDict.getList("fields");
				if(accountFields != null) {
					List<AccountField> fields = new ArrayList<AccountField>();
					for(Object accountFieldObject : accountFields) {
						Configuration accountFieldDict = (Configuration)accountFieldObject;
						
						AccountField accountField = new AccountField();
						accountField.setType(accountFieldDict.getString("type",null));
						accountField.setValue(accountFieldDict.getString("value",null));
						String actionAsString = accountFieldDict.getString("action",null);
						if(actionAsString != null) {
							// action is optional; when present it must be an integer string such
							// as "2".
							accountField.setAction(Integer.parseInt(actionAsString));
						}
						accountField.setExtra1(accountFieldDict.getString("extra1",null));
						accountField.setExtra2(accountFieldDict.getString("extra2",null));
						accountField.setExtra3(accountFieldDict.getString("extra3",null));
						accountField.setExtra4(accountFieldDict.getString("extra4",null));
						String deletedAsString = accountFieldDict.getString("deleted",null);
						if(deletedAsString != null) {
							accountField.setDeleted(Integer.parseInt(deletedAsString));
						}
						fields.add(accountField);
					}
					accountData.setFields(fields);
				}
				
				if(accountData.isDeleted()) {
					// Deletion is matched on group and name, so every stored account with that
					// pair is affected.
					app.destroyAccountsWithMatchingGroupAndName(conn,accountData);
				} else {
					app.insertOrUpdateAccount(conn,accountData);
				}
			}
		}
	}
}
