/*
 * Loads accounts from the database on its own thread and hands them to an AccountsListModel on the
 * Swing event thread. run picks a query through createStatement and reads every row into a list.
 * It then releases the database objects and feeds the list to the model in chunks of 50, followed
 * by a null account. Cancellation uses the working flag, which is checked between rows, between
 * chunks and again on the event thread before each model call.
 */
package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.entities.AccountData;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoaderAccounts extends Thread {

	protected int clientIdentifier;
	protected String groupIdentifier;
	
	protected String accountNameFilter;
	
	protected AccountsListModel model;
	
	/**
	 * Cancellation flag used instead of the thread's interrupt status. It is true from the start,
	 * so a loader interrupted before its thread runs stays interrupted and adds nothing.
	 */
	protected volatile boolean working = true; 
	
	protected List<AccountData> accounts;
	
	public LoaderAccounts(int clientIdentifier, String groupIdentifier, String accountNameFilter, AccountsListModel m) {
		this.clientIdentifier = clientIdentifier;
		this.groupIdentifier = groupIdentifier;
		this.accountNameFilter = accountNameFilter;
		this.model = m;
	}
	
	@Override
	public void run() {
		
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss SSS");
		Log.debug("LoaderAccounts invoked at " + f.format(new Date()));

		// Maximum priority applies only while fetching; it is set back to normal before the model
		// is fed.
		this.setPriority(Thread.MAX_PRIORITY);
		
		this.accounts = new ArrayList<AccountData>();
		
		Connection conn = null;
		PreparedStatement s = null;
		ResultSet rs = null;
		
		try {
			conn = Application.getInstance().openConnection();
			conn.setReadOnly(true);
			conn.setAutoCommit(false);
			// A DataTap client with no group gets null here, so no query runs and the model
			// receives only the null account.
			s = this.createStatement(conn);
			if (s != null) {
				s.setQueryTimeout(Globals.DataBaseTimeout);
				Log.debug("LoaderAccounts fetch data started at " + f.format(new Date()));
				rs = s.executeQuery();
				Log.debug("LoaderAccounts fetched data completed at " + f.format(new Date()));
				// Once interrupt() clears the flag, reading stops and addAccountsToListModel then
				// adds nothing.
				while (rs.next() && !this.isInterrupted()) {
					// The column order must match the select list: client, group identifier, icon,
					// account id, name, then the four extras. The group columns come from a left
					// join and may be SQL NULL, in which case getInt returns 0 and getString
					// returns null.
					int i = 0;
					AccountData account = new AccountData();
					account.setClientIdentifier(rs.getInt(++i));
					account.setGroupIdentifier(rs.getString(++i));
					account.setIconName(rs.getString(++i));
					account.setIdentifier(rs.getInt(++i));
					account.setName(rs.getString(++i));
					account.setExtra1(rs.getString(++i));
					account.setExtra2(rs.getString(++i));
					account.setExtra3(rs.getString(++i));
					account.setExtra4(rs.getString(++i));
					this.accounts.add(account);
				}
			}
			// The locals are nulled after closing so the finally block does not close the result
			// set and statement a second time.
			this.closeDatabaseVariables(rs, s, conn);
			rs = null;
			s = null;
			conn = null;
			this.setPriority(NORM_PRIORITY);
			this.addAccountsToListModel();
		} catch (Exception ex) {
			Log.error("Error code #28721.", ex);
		} finally {
			this.closeDatabaseVariables(rs, s, conn);
		}
	}
	
	/**
	 * This does not call super.interrupt(), so a thread blocked in executeQuery is not woken; only
	 * the flag changes.
	 */
	@Override
	public void interrupt() {
		this.working = false;
	}
	
	@Override
	public boolean isInterrupted() {
		return !this.working;
	}
	
	/**
	 * Accounts are sent in batches of 50; for example, 120 accounts go as 50, 50 and a final 20.
	 * Each batch waits for the event thread, so batches arrive in list order and the null posted
	 * afterwards reaches the model after all of them.
	 */
	protected void addAccountsToListModel() {
		if (!this.isInterrupted() && this.accounts != null) {
			int i = 0;
			int chunkSize = 50;
			List<AccountData> chunks = null;
			for (AccountData account : this.accounts) {
				if (this.isInterrupted()) {
					break;
				} else {
					if (chunks == null) {
						chunks = new ArrayList<AccountData>();
					}
					chunks.add(account);
					i++;
					if ((i %  chunkSize) == 0) {
						this.addChunks(chunks);
						chunks = null;
					}
				}
			}
			// This sends the remainder; chunks is null when the count is an exact multiple of 50
			// or the list is empty.
			if (!this.isInterrupted() && chunks != null) {
				this.addChunks(chunks);
			}
		}
		this.addAccount(null);
	}
	
	/**
	 * invokeAndWait blocks until the model has taken the chunk, and it throws an Error if called
	 * on the event dispatch thread. The flag is checked again inside the runnable because
	 * interrupt() may arrive while the task waits in the queue.
	 */
	protected void addChunks(final List<AccountData> chunks) {
		if (!this.isInterrupted()) {
			try {
				EventQueue.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						if (!isInterrupted()) {
							model.addAccounts(chunks);
						}
					}
				});
			} catch (InterruptedException iex) {
				Log.error("Error code #28722.", iex);
			} catch (InvocationTargetException itex) {
				Log.error("Error code #28723.", itex);
			}
		}
	}
	
	/**
	 * Posts with invokeLater; in this class it is only called with null, after every chunk.
	 */
	protected void addAccount(final AccountData account) {
		if (!this.isInterrupted()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (!isInterrupted()) {
						model.addAccount(account);
					}
				}
			});
		}
	}

	/**
	 * Closes the result set and statement when present, then always passes the connection,
	 * possibly null, to closeConnection. Each failure is logged, so the later steps still run.
	 */
	protected void closeDatabaseVariables(ResultSet rs, PreparedStatement ps, Connection conn) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e1) {
				Log.error("Error in loader account, close database variables 1.", e1);
			}
		}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e1) {
				Log.error("Error in loader account, close database variables 2.", e1);
			}
		}
		try {
			Application.getInstance().closeConnection(conn);
		} catch (Exception e1) {
			Log.error("Error in loader account, close database variables 3.", e1);
		}
	}

	/**
	 * Compares the client identifier with the two Globals constants; any other value throws, and
	 * run logs it.
	 */
	protected PreparedStatement createStatement(Connection conn) throws Exception {
		PreparedStatement ret = null;
		if (Globals.clientIdentifierAccounts == this.clientIdentifier) {
			ret = this.createStatementForAppAccounts(conn);
		} else if (Globals.clientIdentifierDataTap == this.clientIdentifier) {
			ret = this.createStatementForAppDataTap(conn);
		} else {
			throw new Exception("Invalid client identifier.");
		}
		return ret;
	}
	
	/**
	 * Unlike the general accounts query, the group filter is required here, and a null
	 * groupIdentifier yields null instead of a statement.
	 */
	protected PreparedStatement createStatementForAppDataTap(Connection conn) throws Exception {
		PreparedStatement ret = null;
		if (conn == null) {
			throw new Exception("No database connection.");
		}
		if (this.clientIdentifier != Globals.clientIdentifierDataTap) {
			throw new IllegalStateException("Member client identifier not matching DataTap.");
		}
		StringBuffer sb = new StringBuffer();
		if (this.groupIdentifier == null) {
			return null;
		}
		sb.append("select g.clientIdentifier, g.identifier, g.icon, a.id, a.name, a.extra1, a.extra2, a.extra3, a.extra4 from accounts a");
		sb.append(" left join groups g on g.deleted<>1 and g.identifier = a.groupIdentifier and g.clientIdentifier=a.clientIdentifier");
		sb.append(" where a.deleted<>1");
		if (this.clientIdentifier != 0) {
			sb.append(" and a.clientIdentifier=?");
		}
		sb.append(" and a.groupIdentifier=?");
		if (this.accountNameFilter != null && this.accountNameFilter.trim().length() > 0) {
			sb.append(" and a.name like ?");
		}
		sb.append(" order by a.name;");
		ret = conn.prepareStatement(sb.toString());
		// Parameters are bound in the order their clauses were appended (client, group, name
		// pattern), so each index++ must stay paired with its clause.
		int index = 1;
		if (this.clientIdentifier != 0) {
			ret.setInt(index++, this.clientIdentifier);
		}
		if (this.groupIdentifier != null) {
			ret.setString(index++, this.groupIdentifier);
		}
		if (this.accountNameFilter != null && this.accountNameFilter.trim().length() > 0) {
			// The filter is trimmed and wrapped for a substring match, so "  abc " becomes %abc%.
			ret.setString(index++, "%" + this.accountNameFilter.trim() + "%");
		}
		return ret;
	}
	
	/**
	 * Same select as the DataTap query, but every filter is optional: a client identifier of 0, a
	 * null group or a blank name filter drops that clause and its parameter.
	 */
	protected PreparedStatement createStatementForAppAccounts(Connection conn) throws Exception {
		PreparedStatement ret = null;
		if (conn == null) {
			throw new Exception("No database connection.");
		}
		StringBuffer sb = new StringBuffer();
		sb.append("select g.clientIdentifier, g.identifier, g.icon, a.id, a.name, a.extra1, a.extra2, a.extra3, a.extra4 from accounts a");
		sb.append(" left join groups g on g.deleted<>1 and g.identifier = a.groupIdentifier and g.clientIdentifier=a.clientIdentifier");
		sb.append(" where a.deleted<>1");
		if (this.clientIdentifier != 0) {
			sb.append(" and a.clientIdentifier=?");
		}
		if (this.groupIdentifier != null) {
			sb.append(" and a.groupIdentifier=?");
		}
		if (this.accountNameFilter != null && this.accountNameFilter.trim().length() > 0) {
			sb.append(" and a.name like ?");
		}
		sb.append(" order by a.name;");
		ret = conn.prepareStatement(sb.toString());
		int index = 1;
		if (this.clientIdentifier != 0) {
			ret.setInt(index++, this.clientIdentifier);
		}
		if (this.groupIdentifier != null) {
			ret.setString(index++, this.groupIdentifier);
		}
		if (this.accountNameFilter != null && this.accountNameFilter.trim().length() > 0) {
			ret.setString(index++, "%" + this.accountNameFilter.trim() + "%");
		}
		return ret;
	}
}
