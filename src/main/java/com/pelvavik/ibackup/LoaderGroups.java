/*
 * Loads the groups for one client, or for all clients when the identifier is 0, on its own thread
 * and hands them to a GroupsListModel on the Swing event thread. An entry with a null identifier
 * that stands for all groups is placed first, ahead of the rows read in description order. The
 * list is posted with invokeLater, and a null group is then posted in every case, even after a
 * failure.
 */
package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.entities.GroupData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class LoaderGroups extends Thread {
	
	protected int clientIdentifier;
	
	protected GroupsListModel model;
	
	public LoaderGroups(int clientIdentifier, GroupsListModel m) {
		this.clientIdentifier = clientIdentifier;
		this.model = m;
	}

	@Override
	public void run() {
		
		Connection conn = null;
		PreparedStatement s = null;
		ResultSet rs = null;
		
		List<GroupData> groups = new ArrayList<GroupData>();

		try {
			conn = Application.getInstance().openConnection();
			conn.setAutoCommit(false);
			conn.setReadOnly(true);
			if (this.clientIdentifier != 0) {
				s = conn.prepareStatement("select identifier, clientIdentifier, desc, icon from groups where (clientIdentifier=?) order by desc;", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				s.setInt(1, this.clientIdentifier);
			} else {
				s = conn.prepareStatement("select identifier, clientIdentifier, desc, icon from groups order by desc;", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			}
			s.setQueryTimeout(Globals.DataBaseTimeout);
			rs = s.executeQuery();
			// This entry is added only after the query has run, so a failing query posts no list
			// at all, only the null group.
			groups.add(this.getAllRecordsFakeGroup(this.clientIdentifier));
			while (rs.next()) {
				GroupData group = new GroupData();
				group.setIdentifier(rs.getString(1));
				group.setClientIdentifier(rs.getInt(2));
				group.setDescription(rs.getString(3));
				group.setIconName(rs.getString(4));
				groups.add(group);
			}
			// The locals are nulled after closing so a later failure in this block does not close
			// them again in the catch.
			this.closeDatabaseVariables(rs, s, conn);
			rs = null;
			s = null;
			conn = null;
			this.addGroupsToModel(groups);
		} catch (Exception ex) {
			this.closeDatabaseVariables(rs, s, conn);
			Log.error("Error in loader of groups, errcode #592742.", ex);
		} finally {
			// This is posted after addGroupsToModel's invokeLater on the same event queue, so the
			// null group always follows the list.
			this.addGroup(null);
		}
	}
	
	/**
	 * Icon name and label are fixed values, and the identifier is null, unlike rows read from the
	 * table.
	 */
	protected GroupData getAllRecordsFakeGroup(int clientIdentifier) {
		GroupData viewAll = new GroupData();
		viewAll.setClientIdentifier(clientIdentifier);
		viewAll.setIdentifier(null);
		viewAll.setIconName("groupicon_objects_04.png");
		viewAll.setDescription(com.pelvavik.ibackup.Globals.labelAllGroups);
		return viewAll;
	}
	
	/**
	 * Exceptions thrown by the model are caught and logged on the event thread rather than
	 * propagating into event dispatch.
	 */
	protected void addGroupsToModel(final List<GroupData> groups) {
	    Runnable worker = new Runnable() {
	        public void run() {
	            try {
	            	model.addGroups(groups);
	            } catch (Exception e) {
	                Log.error("Error in groups loader, code #4715.", e);
	            }
	        }
	    };
	    SwingUtilities.invokeLater(worker);
	}
	
	protected void addGroup(final GroupData group) {
	    Runnable worker = new Runnable() {
	        public void run() {
	            try {
	            	model.addGroup(group);
	            } catch (Exception e) {
	                Log.error("Error in groups loader, code #4716.", e);
	            }
	        }
	    };
	    SwingUtilities.invokeLater(worker);
	}

	protected void closeDatabaseVariables(ResultSet rs, PreparedStatement ps, Connection conn) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e1) {
				Log.error("Error in loader groups, close database variables 1.", e1);
			}
		}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e1) {
				Log.error("Error in loader groups, close database variables 2.", e1);
			}
		}
		try {
			Application.getInstance().closeConnection(conn);
		} catch (Exception e1) {
			Log.error("Error in loader groups, close database variables 3.", e1);
		}
	}
}
