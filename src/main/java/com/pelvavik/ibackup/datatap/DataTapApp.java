package com.pelvavik.ibackup.datatap;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.app.DatabaseApp;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.sql.Connection;
import java.util.List;

/**
 * Every public method opens its own connection and closes it in finally, so no connection is
 * shared between calls. Lookups use this class's clientIdentifier unless a method takes its own.
 */
public class DataTapApp extends DatabaseApp {

	/**
	 * Format codes compared with the integer parsed from an account field's extra1. Changing a
	 * value changes how already stored fields are rendered on export.
	 */
	public static int FieldFormatText = 0;
	public static int FieldFormatNumber = 1;
	public static int FieldFormatDate = 2;
	public static int FieldFormatDateTime = 3;
	public static int FieldFormatBoolean = 4;
	public static int FieldFormatMemo = 5;
	public static int FieldFormatCurrency = 6;
	public static int FieldFormatImage = 7;
	
	/**
	 * Boolean field values are stored as these strings; export passes them through unchanged.
	 */
	public static String FalseFieldValue = "0";
	public static String TrueFieldValue = "1";
	
	/**
	 * updateAccountName, updateAccountField and deleteAccountAndFields take a clientIdentifier
	 * parameter that hides this field, so they use the caller's value.
	 */
	protected int clientIdentifier  = Globals.clientIdentifierDataTap;
	
	public DataTapApp() {
		
	}
	
	/**
	 * Inserts an empty record into the group with the provided identifier, built from the
	 * group's template fields.
	 * The new record is named after the group description followed by the first number
	 * not yet used in that group, e.g. Account1, Account2.
	 * 
	 * @param groupIdentifier
	 * @return AccountData object with the new account
	 */
	public AccountData insertEmptyRecordFromTemplate(String groupIdentifier) {
		
		// Failures are logged and shown in an error dialog rather than thrown, so the caller only
		// sees the return value.
		AccountData account = null;
		Connection conn = null;
		
		try {
			
			if (groupIdentifier == null) {
				throw new Exception ("Invalid group template identifier.");
			}
			conn = openConnection();
			String accountName = null;
			GroupData group = dal.getGroup(conn, clientIdentifier, groupIdentifier);
			if (group == null) {
				throw new Exception("Cannot find template for selected group.");
			}
			
			// The template fields are attached to the group before the account is built from it.
			List<GroupField> groupFields = dal.getGroupFields(conn, clientIdentifier, group.getIdentifier());
			group.setFields(groupFields);
			
			accountName = getFirstAvailableAccountNameByGroup(conn, group);
			if (accountName == null || accountName.length() <= 0) {
				throw new Exception("Invalid record unique name, length is zero.");
			}
			account = AccountData.createAccountFromGroupTemplate(group, accountName);
			if (account == null) {
				throw new Exception("Cannot create new record from template.");
			}
			account.setName(accountName);
			
			// The account row goes in first because its generated id keys every field row.
			int accountId = dal.insertAccount(conn, clientIdentifier, account);
			if (accountId <= 0) {
				throw new Exception("Cannot save new record into database.");
			}
			account.setIdentifier(accountId);
			
			if (account.getFields() != null) {
				// Positions are 0-based and follow the order of account.getFields().
				int position = 0;
				for (AccountField field : account.getFields()) {
					dal.insertAccountField(conn, clientIdentifier, field, accountId, position++);
				}
			}
			
			
		} catch (Exception ex) {
			// The caller takes a returned record for success.
			account = null;
			Log.error("Failure in DataTapApp.insertEmptyRecordFromTemplate.", ex);
			UIToolKit.showErrorDialog("An error has occurred while creating the new record. " +
					ex.getMessage());
		} finally {
			closeConnection(conn);
		}
		
		return account;
	}
	
	
	/**
	 * Returns the group description followed by the first number for which no record
	 * of that name exists in the group.
	 * @param conn
	 * @param group
	 * @return
	 * @throws Exception
	 */
	private String getFirstAvailableAccountNameByGroup(Connection conn, GroupData group) throws Exception {
		
		// Returns null when the group, its identifier or its description is missing; the caller
		// treats that as an error.
		String candidateName = null;
		
		if (group == null || group.getIdentifier() == null ||
				group.getDescription() == null || group.getDescription().length() <= 0) {
			return candidateName;
		}
		
		int suffixIndex = 1;
		boolean loop = true;
		// Tries suffixes from 1 upward on every call, so a freed name is reused. Example: with
		// Account1 and Account3 taken, the result is Account2. Only a non-null empty result ends
		// the loop; a null result moves on to the next suffix.
		while (loop) {
			candidateName = group.getDescription() + Integer.toString(suffixIndex++);
			
			List<AccountData> matchingAccounts = dal.getAccountsByGroupAndExactName(
					conn, clientIdentifier, group.getIdentifier(), candidateName);
			
			if (matchingAccounts != null && matchingAccounts.size() == 0) {
				loop = false;
			}
		}
	
		return candidateName;
		
	}
	
	/**
	 * Checks each edition for a valid new account name.
	 * 
	 * @param candidateName
	 * @param displayWarning
	 * @return
	 */
	protected boolean isValidNewAccountName(String candidateName, boolean displayWarning) {

		
		// Whitespace is not trimmed here; callers pass a trimmed name. A length equal to
		// MaxAccountNameValueSize is accepted.
		if (candidateName == null) {
			if (displayWarning) {
				UIToolKit.showMessageDialog("Cannot edit", "Cannot save empty record name,\n please enter a valid name.");
			}
			return false;
		}
		
		if (candidateName.length() == 0) {
			if (displayWarning) {
				UIToolKit.showMessageDialog("Cannot edit", "Cannot save empty record name,\n please enter a valid name.");
			}
			return false;
		}
		
		if (candidateName.length() > Globals.MaxAccountNameValueSize) {
			if (displayWarning) {
				String max = Integer.toString(Globals.MaxAccountNameValueSize);
				UIToolKit.showMessageDialog("Cannot edit", "Input exceeds maximum allows \n size of " +
						max + " characters.");
			}
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Updates the account name for an existing record.
	 * 
	 * @param clientIdentifier
	 * @param accountIdentifier
	 * @param newName
	 * @throws Exception
	 */
	public int updateAccountName(int clientIdentifier, int accountIdentifier, String newName) 
		throws Exception {
		
		// Returns 1 only when the renamed record and its fields were inserted. It returns 0 for a
		// missing account, an invalid or unchanged name, a duplicate, or a failed insert. A null
		// newName throws from trim(), and the exception is logged and rethrown.
		int ret = 0;
		Connection conn = null;
		
		try {
			conn = openConnection();
			boolean displayWarning = true;
			String trimmedNewName = newName.trim();
			AccountData account = dal.getAccount(conn, clientIdentifier, accountIdentifier);
			
			if (account != null) {
				
				// Fields are loaded before the delete so they can be written again under the new
				// record id.
				account.setFields(dal.getAccountFields(conn, clientIdentifier, account.getIdentifier()));
				
				if (isValidNewAccountName(trimmedNewName, displayWarning)) {
					
					if (!trimmedNewName.equals(account.getName())) {
						
						// check duplicate
						List<AccountData> matchingAccounts = dal.getAccountsByGroupAndExactName(conn, 
								clientIdentifier, account.getGroupIdentifier(), trimmedNewName);
						
						// Duplicates are checked only within the account's own group.
						if (matchingAccounts.size() > 0) {
							UIToolKit.showMessageDialog("Duplicate record name", "A record named \"" + trimmedNewName + "\" already exists.");
						} else {
							
							Log.debug("Preprocess record name update, deleting old records...");
							
							// The deletes and the insert are one transaction: unless it commits,
							// closing the connection rolls the deletes back.
							conn.setAutoCommit(false);
							
							// A rename is a delete plus an insert. Every record in the group with
							// the old exact name is deleted, not only accountIdentifier, and the
							// surviving record gets a new identifier.
							List<AccountData> oldAccounts = dal.getAccountsByGroupAndExactName(conn, clientIdentifier, account.getGroupIdentifier(), account.getName());
							
							if (oldAccounts != null && oldAccounts.size() > 0) {
								for (AccountData oldAccount : oldAccounts) {
									dal.deleteAccountAndFields(conn, clientIdentifier, oldAccount.getIdentifier());
								}
							}
							
							Log.debug("record name update step 2, insering new record...");
							
							account.setName(trimmedNewName);
							
							// This runs after the deletes; a non-positive id leaves ret at 0,
							// writes no field rows and keeps the old record.
							int newIdentifier = dal.insertAccount(conn, clientIdentifier, account);
							if (newIdentifier > 0) {
								int position = 0;
								for (AccountField field : account.getFields()) {
									dal.insertAccountField(conn, clientIdentifier, field, newIdentifier, position++);
								}
								conn.commit();
								ret = 1;
							}
						}
						
					}
					
				}
			}
		
			
		} catch (Exception ex) {
			Log.error("Failure in update account name", ex);
			throw ex;
		} finally {
			closeConnection(conn);
		}
		
		return ret;
		
	}
	
	/**
	 * Deletes the original account and inserts the account with the new name.
	 * @param conn
	 * @param account
	 * @param trimmedNewName
	 * @param accountIdentifier
	 * @return
	 * @throws Exception
	 */
	protected int updateAccountNameImpl(Connection conn, AccountData account, 
			String trimmedNewName, int accountIdentifier) throws Exception {
		
		// Deletes by accountIdentifier and re-inserts the account without its field rows; on
		// success the account object takes the new identifier. The caller owns the connection.
		int ret = 0;
		
		dal.deleteAccountAndFields(conn, clientIdentifier, accountIdentifier);
		
		account.setName(trimmedNewName);
		
		int identifier = dal.insertAccount(conn, clientIdentifier, account);
		if (identifier > 0) {
			account.setIdentifier(identifier);
			ret = 1;
		}
		
		return ret;
		
	}
	
	
	/**
	 * Updates account field of the specified type and value.
	 * 
	 * @return the result of the data layer update; failures are rethrown.
	 */
	public int updateAccountField(int clientIdentifier,
			int accountId, String fieldType, String fieldValue) throws Exception {
		
		// Returns whatever the data layer's update returns.
		int ret = 0;
		Connection conn = null;
		
		try {
			conn = openConnection();
			ret = dal.updateAccountField(conn, clientIdentifier, accountId, fieldType, fieldValue);
		} catch (Exception ex) {
			Log.error("Failed to udpate account field.", ex);
			throw ex;
		} finally {
			closeConnection(conn);
		}
		
		return ret;
		
	}
	
	
	/**
	 * Deletes an existing account together with its account fields.
	 * 
	 * @param clientIdentifier
	 * @param accountIdentifier
	 * @throws Exception
	 */
	public int deleteAccountAndFields(int clientIdentifier, 
			int accountIdentifier) throws Exception {
		
		int ret = 0;
		Connection conn = null;
		
		try {
			conn = openConnection();
			ret = dal.deleteAccountAndFields(conn, clientIdentifier, accountIdentifier);
		} catch (Exception ex) {
			Log.error("Failed to delete account.", ex);
			throw ex;
		} finally {
			closeConnection(conn);
		}
		
		return ret;
		
	}
	
	/**
	 * Loads a super group by its identifier.
	 * 
	 * @param superGroupIdentifier
	 * @return
	 * @throws Exception
	 */
	public SuperGroupData getSuperGroup(String superGroupIdentifier) throws Exception {
		
		SuperGroupData ret = null;
		Connection conn = null;
		
		try {
			conn = openConnection();
			ret = dal.getSuperGroup(conn, clientIdentifier, superGroupIdentifier);
		} catch (Exception ex) {
			Log.error("Error in DataTapApp.getSuperGroup().", ex);
			throw ex;
		} finally {
			closeConnection(conn);
		}
		
		return ret;
		
	}
	
	/**
	 * Loads all groups.
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<GroupData> getGroups() throws Exception {
		
		List<GroupData> ret = null;
		Connection conn = null;
		
		try {
			conn = openConnection();
			ret = dal.getGroups(conn, clientIdentifier);
		} catch (Exception ex) {
			Log.error("Error in DataTapApp.getGroups().", ex);
			throw ex;
		} finally {
			closeConnection(conn);
		}
		
		return ret;
		
	}
	
	/**
	 * Loads a group by its identifier, without fields.
	 * 
	 * @param groupIdentifier
	 * @return
	 * @throws Exception
	 */
	public GroupData getGroup(String groupIdentifier) throws Exception {
		
		GroupData ret = null;
		Connection conn = null;
		
		try {
			conn = openConnection();
			ret = dal.getGroup(conn, clientIdentifier, groupIdentifier);
		} catch (Exception ex) {
			Log.error("Error in DataTapApp.getGroup().", ex);
			throw ex;
		} finally {
			closeConnection(conn);
		}
		
		return ret;
		
	}
	
	/**
	 * Loads a group by its identifier together with its fields and order by specs.
	 * 
	 * @param groupIdentifier
	 * @return
	 * @throws Exception
	 */
	public GroupData getGroupHidrated(String groupIdentifier) throws Exception {
		
		// Fields and order-by specs are loaded only when the group exists; otherwise null is
		// returned.
		GroupData ret = null;
		Connection conn = null;
		
		try {
			conn = openConnection();
			ret = dal.getGroup(conn, clientIdentifier, groupIdentifier);
			if (ret != null) {
				ret.setFields(dal.getGroupFields(conn, clientIdentifier, groupIdentifier));
				ret.setOrderBySpecs(dal.getGroupOrderBySpecs(conn, clientIdentifier, groupIdentifier));
			}
		} catch (Exception ex) {
			Log.error("Error in DataTapApp.getGroup().", ex);
			throw ex;
		} finally {
			closeConnection(conn);
		}
		
		return ret;
		
	}
	
	/**
	 * Loads the fields of a group.
	 *
	 * @param groupIdentifier
	 * @return
	 * @throws Exception
	 */
	public List<GroupField> getGroupFields(String groupIdentifier) throws Exception {
		
		List<GroupField> ret = null;
		Connection conn = null;
		
		try {
			conn = openConnection();
			ret = dal.getGroupFields(conn, clientIdentifier, groupIdentifier);
		} catch (Exception ex) {
			Log.error("Error in DataTapApp.getGroups().", ex);
			throw ex;
		} finally {
			closeConnection(conn);
		}
		
		return ret;
		
	}
	
	/**
	 * Loads the groups offered for selection in the import form.
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<GroupData> getGroupsForImportFormSelection() throws Exception {
		
		List<GroupData> ret = null;
		Connection conn = null;

		try {
			conn = openConnection();
			ret = dal.getGroupsForImportFormSelection(conn, clientIdentifier);
		} catch (Exception ex) {
			Log.error("Error in DataTapApp.getGroupsForImportFormSelection().", ex);
			throw ex;
		} finally {
			closeConnection(conn);
		}
		
		return ret;
		
	}


}
