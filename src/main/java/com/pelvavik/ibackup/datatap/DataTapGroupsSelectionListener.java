/*
 * Connects the groups source list to the notification center and the session. When the user
 * selects an item, it is cast to GroupSourceListItem and its group is loaded through Application.
 * A current-group notification is then broadcast, and the group is stored as the session's
 * clipboard and selected entity. The constructor subscribes to group-loading-completed events;
 * when one arrives for the DataTap client, the first item of the first category is selected and
 * announced on the Swing event thread.
 */
package com.pelvavik.ibackup.datatap;

import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListSelectionListener;
import com.pelvavik.ibackup.CurrentGroupIdentifierNotificationItem;
import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.GroupLoadingCompletedNotificationItem;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.NotificationCenter;
import com.pelvavik.ibackup.NotificationSource;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.GroupData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.SwingUtilities;

public class DataTapGroupsSelectionListener implements SourceListSelectionListener, 
		PropertyChangeListener, NotificationSource {
	
	public static String NOTIFICATION_SOURCE_ID = "DataTapGroupsSelectionListener";

	protected SourceList sourceList;
	
	public DataTapGroupsSelectionListener(SourceList sourceList) {
		this.sourceList = sourceList;
		// Subscribing in the constructor means group-loading events reach this instance from
		// construction onward; propertyChange then filters them by property name.
		NotificationCenter.getInstance().addPropertyChangeListener(
				NotificationCenter.groupLoadingCompleted, this);
	}
	
	/**
	 * Implementation of interface SourceListSelectionListener
	 */
	@Override
	public void sourceListItemSelected(SourceListItem item) {
		if (item != null) {
			// The cast assumes every item in the list is a GroupSourceListItem. Any other item
			// type throws ClassCastException here, before notifyGroupSelection's catch can handle
			// it.
			GroupSourceListItem groupItem = (GroupSourceListItem) item;
			notifyGroupSelection(groupItem);
		}
	}
	
	/**
	 * Interface NotificationSource
	 */
	@Override
	public String getNotificationSourceId() {
		return NOTIFICATION_SOURCE_ID;
	}
	
	protected void notifyGroupSelection(GroupSourceListItem groupItem) {
		try {
			if (groupItem != null) {
				Log.debug("notifyGroupSelection() - item.getText():" + groupItem.getText() + " superGroupIdentifier:" + groupItem.getSuperGroupIdentifier() +
						" groupIdentifier:" + groupItem.getGroupIdentifier());
				GroupData groupData = Application.getInstance().getGroup(
						groupItem.getClientIdentifier(), groupItem.getGroupIdentifier(), false);
				// A null group stops here, so no notification is sent and the session selection is
				// left unchanged.
				if (groupData != null) {
					CurrentGroupIdentifierNotificationItem notificationItem =
						new CurrentGroupIdentifierNotificationItem();
					notificationItem.setClientIdentifier(groupData.getClientIdentifier());
					notificationItem.setGroupIdentifier(groupData.getIdentifier());
					notificationItem.setGroupDescription(groupData.getDescription());
					NotificationCenter.getInstance().firePropertyChange(this, 
							NotificationCenter.currentGroupIdentifier,
							null, notificationItem);
					Session.getInstance().setClipboardSelection(groupData);
					// Selects the group and clears the selected account and field
					Session.getInstance().getSelectedEntities().setGroup(groupData);
					Session.getInstance().getSelectedEntities().setAccount(null);
					Session.getInstance().getSelectedEntities().setField(null);
				}
			}
		} catch (Exception ex) {
			// Any failure while loading or notifying is logged and shown in an error dialog
			// instead of being passed back to the source list.
			Log.error("Failed to retrieve group with id:" + groupItem.getGroupIdentifier(), ex);
			UIToolKit.showErrorDialog("Failed to select group (errcode:72527)." + ex.getMessage());
		}
	}

	/**
	 * Implementation of interface PropertyChangeListener
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
		Log.debug("DataTapGroupsSelectionListener.propertyChange(" + evt.getPropertyName() + ")...");
		
		if (NotificationCenter.groupLoadingCompleted.equals(evt.getPropertyName())) {
			GroupLoadingCompletedNotificationItem notificationItem = 
					(GroupLoadingCompletedNotificationItem) evt.getNewValue();
			
			if (notificationItem != null) {
				// Events for any other client are ignored.
				if (notificationItem.getClientIdentifier() == Globals.clientIdentifierDataTap) {
					final GroupSourceListItem firstItem = getFirstSourceListItem();
					if (firstItem != null) {
						// The two tasks are queued in this order, so the list shows the selection
						// before the notification goes out. Both run on the event dispatch thread,
						// whatever thread fired the event.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								sourceList.setSelectedItem(firstItem);
							}
						});
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								notifyGroupSelection(firstItem);
							}
						});
					}
				}
			}
		}
	}

	public GroupSourceListItem getFirstSourceListItem() {
		
		// Stays null when there is no list, no category or an empty first category. Only the first
		// category is examined: with categories A (empty) and B (one item), the result is null.
		GroupSourceListItem ret = null;
		
		if (sourceList != null) {
			List<SourceListCategory> cats = sourceList.getModel().getCategories();
			if (cats != null && cats.size() > 0) {
				SourceListCategory cat = cats.get(0);
				List<SourceListItem> items = cat.getItems();
				if (items != null && items.size() > 0) {
					ret = (GroupSourceListItem)items.get(0);
				}
			}
		}

		Log.debug("getFirstSourceListItem() returns: " + 
				(ret != null ? ret.getText() : "null value" ));
		
		return ret;
		
	}

}
