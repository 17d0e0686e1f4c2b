/*
 * Wraps the inherited dal so that every read and write is scoped to one client identifier, and
 * adds sync rules on top. Accounts are matched by group and exact name, while groups and super
 * groups are updated when their identifier already exists and inserted otherwise. Child rows
 * (account fields, group fields, order-by specs) are deleted and reinserted in full rather than
 * updated one by one. Write methods use a Connection supplied by the caller and never open or
 * close it, while the get methods open their own connection and close it in a finally block.
 */
package com.pelvavik.ibackup.datatap;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.app.DatabaseApp;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.FieldType;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.GroupOrderBySpec;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class DataTapSyncApp 
extends DatabaseApp
{
	/**
	 * Passed as the client argument to every dal call in this class; it is protected, so a
	 * subclass can point the same logic at another client's rows.
	 */
	protected int clientIdentifier = Globals.clientIdentifierDataTap;
	
	public DataTapSyncApp()
	{
	    // After super() returns, setFetchDeleted(true) is applied to the dal, so soft-deleted
	    // records are fetched unless a caller later passes false.
	    super();
	    
	    // This activates fetching of "soft deleted" records		
		setFetchDeleted(true);
	}
	
	public void setFetchDeleted(boolean value)
	{
		dal.setFetchDeleted(value);		
	}
	
	// Physically destroys all records
	public void destroyAllRecords(Connection conn)
	throws Exception
	{
		// Each call is limited to this client. Account fields go before accounts, and group fields
		// and order-by specs go before groups, with super groups last.
		dal.destroyAllAccountFields(conn, clientIdentifier);
		dal.destroyAllAccounts(conn, clientIdentifier);
		dal.destroyAllFieldType(conn, clientIdentifier);
		dal.destroyAllGroupFields(conn, clientIdentifier);
		dal.destroyAllGroupOrderBySpecs(conn, clientIdentifier);
		dal.destroyAllGroups(conn, clientIdentifier);
		dal.destroyAllSuperGroups(conn, clientIdentifier);		
	}
	
	public int insertFieldType(Connection conn, FieldType type)
	throws Exception
	{
		return dal.insertFieldType(conn, 
				clientIdentifier, 
				type);
	}
	
	public int insertAccount(Connection conn, AccountData account)
	throws Exception
	{
		return dal.insertAccount(conn, clientIdentifier, account);
	}
	
	public int destroyAccount(Connection conn, int accountId)
	throws Exception
	{
		// The field rows are removed before the account row, and only the account delete's result
		// is returned, so field rows are not counted in it.
		int ret = 0;
		
		// Destroy AccountField records
		dal.destroyAccountFields(conn, clientIdentifier, accountId);
		
		// Destroy AccountData record
		ret = dal.destroyAccount(conn, clientIdentifier, accountId);
		
		return ret;
	}
	
	// Destroys all accounts matching the group and name of the given account.
	public int destroyAccountsWithMatchingGroupAndName(Connection conn, AccountData account)
	throws Exception
	{		
		Log.debug("DataTapApp.destroyAccountsWithMatchingGroupAndName()...");
		
		int ret = 0;
		
		// A null account returns 0 without any database call.
		if (account != null)
		{
			List<AccountData> matchingAccounts = dal.getAccountsByGroupAndExactName(conn,
					clientIdentifier,
					account.getGroupIdentifier(),
					account.getName());
			
			if (matchingAccounts != null)
			{
				// Every match is destroyed along with its fields, and ret sums the destroyAccount
				// results; two matches that each delete one row give 2.
				for (AccountData matchingAccount : matchingAccounts)
				{
					Log.debug("Destroying account record with group/account=" + 
							account.getGroupIdentifier() + "/" + account.getName() + "...");
					
					ret += destroyAccount(conn, matchingAccount.getIdentifier());
				}
			}	
		}
				
		return ret;
	}
	
	public int insertOrUpdateAccount(Connection conn, AccountData account)
	throws Exception
	{
		// Returns 1 for a successful insert, or the updateAccount result when a match exists; in
		// both cases the passed account ends up carrying the stored identifier.
		Log.debug("DataTapApp.insertOrUpdateAccount()...");
		
		int ret = 0;
		
		/*
		 * Important note: this insert/update policy currently applies to
		 * account names and belonging groups: if any old account with
		 * same group and name exist, then at the first occurrence it is
		 * updated while any further occurrences are deleted.
		 */		
		
		if (account != null)
		{
			Log.debug("Checking any accounts matching group/name=" + account.getGroupIdentifier() + "/" + account.getName() + "...");
			
			// Check if the same account (same group/account name) already exists,
			// then update the record, otherwise insert new record.
			List<AccountData> matchingAccounts = dal.getAccountsByGroupAndExactName(conn,
					clientIdentifier,
					account.getGroupIdentifier(),
					account.getName());
			
			// A null result and an empty list both count as no match and lead to an insert.
			if ((matchingAccounts != null) && (matchingAccounts.size() > 0))
			{
				AccountData matchingAccount = null;
				
				for (int i = 0; i < matchingAccounts.size(); i++)
				{
					matchingAccount = matchingAccounts.get(i);
					if (null != matchingAccount)
					{
						// Matches are taken in the order the dal returns them. With matches at ids
						// 7, 9 and 12, the account takes id 7 and that row is updated in place,
						// while 9 and 12 are destroyed. The old field rows of 7 are removed here
						// because the loop below only inserts.
						if (0 == i)
						{
							Log.debug("Updating first account matching group/name=" + account.getGroupIdentifier() + "/" + account.getName() + "...");
													
							// Update identifier of current account
							account.setIdentifier(matchingAccount.getIdentifier());
							
							// Destroy and then insert AccountFields records 
							dal.destroyAccountFields(conn, clientIdentifier, account.getIdentifier());
							
							// Update current account
							ret = dal.updateAccount(conn, clientIdentifier, account);
						}
						else if (i > 0)
						{
							// Rows after the first are duplicates and are removed with their
							// fields; their delete counts are not added to ret.
							Log.debug("Destroying N+1 accounts matching group/name=" + account.getGroupIdentifier() + "/" + account.getName() + "...");
							
							// Delete N+1 accounts with same account group/name
							destroyAccount(conn, matchingAccount.getIdentifier());
						}
					}
				}
			}
			else // New account: insert it
			{
				Log.debug("No matches found, inserting new account with group/name=" + account.getGroupIdentifier() + "/" + account.getName() + "...");
				
				int accountId = dal.insertAccount(conn, clientIdentifier, account);
				// A non-positive id leaves ret at 0 and does not set the identifier on the
				// account.
				if (accountId > 0)
				{
					ret = 1;
					
					// Update identifier of current account
					account.setIdentifier(accountId);
				}
			}			
			
			Log.debug("inserting account fields...");
			
			// Insert account fields (be careful when updating account since
			// fields must be deleted first: account ids are not moved to newer
			// accounts when there's an update
			if ((account.getIdentifier() > 0) && (account.getFields() != null))
			{
				// Insert new account field records
				int fieldPosition = 0;
				// Positions restart at 0 on each save, so the stored order follows the list order.
				// A null field list skips this step, which on the update path leaves the account
				// with no field rows, since they were already destroyed.
				for (AccountField field : account.getFields())
				{
					dal.insertAccountField(conn,
							clientIdentifier,
							field,
							account.getIdentifier(),
							fieldPosition++);
				}
			}
		}
		
		return ret;		
	}
	
	public int insertAccountField(Connection conn, AccountField field, int accountId, int position)
	throws Exception
	{
		return dal.insertAccountField(conn, clientIdentifier, field, accountId, position);
	}
	
	public int insertSuperGroup(Connection conn, SuperGroupData sg)
	throws Exception
	{
		return dal.insertSuperGroup(conn, clientIdentifier, sg);
	}
	
	public int destroySuperGroup(Connection conn, String superGroupIdentifier)
	throws Exception
	{
		return dal.destroySuperGroup(conn, clientIdentifier, superGroupIdentifier);
	}
	
	public int insertOrUpdateSuperGroup(Connection conn, SuperGroupData sg)
	throws Exception
	{
		int ret = 0;
		
		// A null connection or null super group returns 0 and makes no dal call.
		if ((conn != null) && (sg != null))
		{
			// A null identifier always leads to an insert. Otherwise the existing row is looked up
			// and updated if found, or inserted if not.
			if (sg.getIdentifier() != null)
			{
				SuperGroupData existingSg = dal.getSuperGroup(conn, clientIdentifier, sg.getIdentifier());
				
				if (existingSg != null)
					ret = dal.updateSuperGroup(conn, clientIdentifier, sg);				
				else 
					ret = dal.insertSuperGroup(conn, clientIdentifier, sg);
			}
			else ret = dal.insertSuperGroup(conn, clientIdentifier, sg);
		}
		
		return ret;
	}
	
	/**
	 * Group fields and order-by specs are removed before the group row, and only the group
	 * delete's result is returned.
	 */
	public int destroyGroup(Connection conn, String groupIdentifier)
	throws Exception
	{
		// Destroy GroupField records
		dal.destroyGroupFields(conn, clientIdentifier, groupIdentifier);
		
		// Destroy GroupOrderBySpec records
		dal.destroyGroupOrderBySpecs(conn, clientIdentifier, groupIdentifier);
		
		// Destroy GroupData record
		return dal.destroyGroup(conn, clientIdentifier, groupIdentifier); 
	}
	
	public int insertGroup(Connection conn, GroupData group)
	throws Exception
	{
		return dal.insertGroup(conn, clientIdentifier, group);
	}
	
	public int insertOrUpdateGroup(Connection conn, GroupData group)
	throws Exception
	{
		// Unlike the account and super group methods, bad input here throws
		// IllegalArgumentException instead of returning 0.
		if (conn == null)
			throw new IllegalArgumentException("Connection invalid.");
		
		if (group == null)
			throw new IllegalArgumentException("No data.");
		
		if (group.getIdentifier() == null)
			throw new IllegalArgumentException("No data identifier was set.");
		
		int ret = 0;
		
		if (group != null)
		{			
			GroupData existingGroup = dal.getGroup(conn, clientIdentifier, group.getIdentifier());
			// An existing group has its field and order-by rows cleared before the update, since
			// the loops below always insert; a new group has none to clear.
			if (existingGroup != null)
			{
				// Destroy GroupField records
				dal.destroyGroupFields(conn, clientIdentifier, group.getIdentifier());
				
				// Destroy GroupOrderBySpec records
				dal.destroyGroupOrderBySpecs(conn, clientIdentifier, group.getIdentifier());				

				// Update Group 
				ret = dal.updateGroup(conn, clientIdentifier, group);						
			}
			else
			{
				// Insert Group
				ret = dal.insertGroup(conn, clientIdentifier, group);
			}
			
			// Insert GroupField records
			for (GroupField field : group.getFields())
			{				
				// Fields and specs are written on both paths, keyed by the group's string
				// identifier; ret holds only the update or insert result.
				dal.insertGroupField(conn,
						clientIdentifier, 
						field, 
						group.getIdentifier());
			}
			
			// Insert GroupOrderBySpec records
			for (GroupOrderBySpec spec : group.getOrderBySpecs())
			{
				dal.insertGroupOrderBySpec(conn, clientIdentifier, spec, group.getIdentifier());
			}
		}
		
		return ret;
	}
	
	public int insertGroupField(Connection conn, GroupField groupField, String groupIdentifier)
	throws Exception
	{
		return dal.insertGroupField(conn, clientIdentifier, groupField, groupIdentifier);
	}
	
	public int insertGroupOrderBySpec(Connection conn, GroupOrderBySpec spec, String groupIdentifier)
	throws Exception
	{
		return dal.insertGroupOrderBySpec(conn, clientIdentifier, spec, groupIdentifier);
	}
	
	public void insertOrUpdateSetting(Connection conn, String key, String value)
	throws Exception
	{
		dal.insertOrUpdateSetting(conn, clientIdentifier, key, value);
	}
	
	public List<String> getFieldTypesAsStrings()
	throws Exception
	{
		// Returns an empty list rather than null when the dal returns null, with one description
		// per type in the dal's order.
		List<String> ret = new ArrayList<String>();
		
		Connection conn = null;
		
		try
		{
			// Any failure is logged and rethrown, and closeConnection runs in finally on every
			// path, including when conn is still null.
			conn = openConnection();
			List<FieldType> types = dal.getFieldTypes(conn, clientIdentifier);
			if (types != null)
			{
				for (FieldType type : types)
					ret.add(type.getDescription());
			}
		}
		catch (Exception ex)
		{
			Log.error("Error in getFieldTypesAsStrings.", ex);
			throw ex;
		}
		finally
		{
			closeConnection(conn);
		}
		
		return ret;
	}
	
	public List<FieldType> getFieldTypes()
	throws Exception
	{
		// Unlike getFieldTypesAsStrings, the dal result is returned unchanged, so it can be null.
		List<FieldType> ret = null;
		
		Connection conn = null;
		
		try
		{
			conn = openConnection();
			ret = dal.getFieldTypes(conn, clientIdentifier);
		}
		catch (Exception ex)
		{
			Log.error("Error in getFieldTypes.", ex);
			throw ex;
		}
		finally
		{
			closeConnection(conn);
		}
		
		return ret;
	}
	
	public List<SuperGroupData> getSuperGroups()
	throws Exception
	{
		List<SuperGroupData> ret = null;
		
		Connection conn = null;
		
		try
		{
			conn = openConnection();
			ret = dal.getSuperGroups(conn, clientIdentifier);
		}
		catch (Exception ex)
		{
			Log.error("Error in getSuperGroups.", ex);
			throw ex;
		}
		finally
		{
			closeConnection(conn);
		}
		
		return ret;
	}
	
	public List<GroupData> getGroups(boolean loadFields)
	throws Exception
	{
		List<GroupData> ret = null;
		
		Connection conn = null;
		
		try
		{
			conn = openConnection();
			ret = dal.getGroups(conn, clientIdentifier);
			// With loadFields set, each group costs two more dal calls on the same connection, so
			// N groups make 1 + 2N calls; without it, fields and order-by specs stay as the dal
			// returned them.
			if ((ret != null) && (loadFields))
			{
				// Fill GroupData objects by loading their GroupFields
				for (GroupData group : ret)
				{
					group.setFields(dal.getGroupFields(conn, 
							clientIdentifier, 
							group.getIdentifier()));
					
					group.setOrderBySpecs(dal.getGroupOrderBySpecs(conn,
							clientIdentifier,
							group.getIdentifier()));
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Error in getGroups.", ex);
			throw ex;
		}
		finally
		{
			closeConnection(conn);
		}
		
		return ret;
	}
	
	public List<AccountData> getAccounts(boolean loadFields)
	throws Exception
	{
		List<AccountData> ret = null;
		
		Connection conn = null;
		
		try
		{
			conn = openConnection();
			ret = dal.getAccounts(conn, clientIdentifier);
			// Each account's fields are loaded on the same open connection with one dal call per
			// account, so N accounts make 1 + N calls.
			if ((ret != null) && (loadFields))
			{
				// Fill AccountData objects by loading their AccountFields
				for (AccountData account : ret)
				{					
					account.setFields(dal.getAccountFields(conn, 
							clientIdentifier, 
							account.getIdentifier()));
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Error in getAccounts.", ex);
			throw ex;
		}
		finally
		{
			closeConnection(conn);
		}
		
		return ret;
	}
}
