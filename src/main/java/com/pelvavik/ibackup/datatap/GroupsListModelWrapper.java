/*
 * Builds a source-list model for one client, with a category for each super group and an item,
 * carrying an 18x18 icon, for each of that super group's groups, all fetched from the Application
 * singleton. The constructor calls reloadData, which rebuilds the model and stores it in the
 * shared model field that getModel and getFirstItem read. fireLoadingCompletedNotification tells
 * NotificationCenter listeners that loading finished for this client. The two protected add
 * helpers queue changes to the stored model on the Swing event thread. Icons are loaded from
 * class-loader resources and scaled.
 */
package com.pelvavik.ibackup.datatap;

import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;
import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.GroupLoadingCompletedNotificationItem;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.NotificationCenter;
import com.pelvavik.ibackup.NotificationSource;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.awt.Image;
import java.net.URL;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class GroupsListModelWrapper implements NotificationSource {

	/**
	 * Identity reported through getNotificationSourceId when this object fires notifications as a
	 * NotificationSource.
	 */
	protected static String NOTIFICATION_SOURCE_ID = "GroupsListModelWrapper";

	/**
	 * Selects whose super groups and groups Application returns. It is also copied into the
	 * loading-completed notification and into every GroupSourceListItem.
	 */
	protected int clientIdentifier = 0;
	
	/**
	 * Replaced by each reloadData call, so a reference obtained earlier from getModel keeps
	 * pointing at the old model.
	 */
	protected SourceListModel model = null;
	
	public GroupsListModelWrapper(int aClientIdentifier) throws Exception {
		
		clientIdentifier = aClientIdentifier;
		
		// reloadData has already set the field, so this assignment stores the same reference. Any
		// exception from Application escapes the constructor.
		model = this.reloadData();
	}//GroupsListModelWrapper()
	
	public String getNotificationSourceId() {
		return NOTIFICATION_SOURCE_ID;
	}//getNotificationSourceId()
	
	public SourceListModel getModel() throws Exception {
		
		return model;
	}//getModel()
	
	/**
	 * Walks categories in model order and returns the first top-level item of the first non-empty
	 * one. For categories A with 0 items and B with 3 items, the result is B's first item. Returns
	 * null when the model is null or every category is empty.
	 */
	public SourceListItem getFirstItem() {
		Log.debug("GroupsListModelWrapper.getFirstItem()");
		if (model != null) {
			List<SourceListCategory> cats = model.getCategories();
			for (SourceListCategory cat: cats) {
				List<SourceListItem> items = cat.getItems();
				if (items.size()>0)
					return items.get(0);
			}//for
		}//if model
		return null;
	}//getFirstItem()

	public SourceListModel reloadData() throws Exception {

		Application app = Application.getInstance();
		List<SuperGroupData> superGroups = app.getSuperGroups(clientIdentifier);
		
		// The field points at the new, still empty model before the loop fills it.
		model = new SourceListModel();
		
		for (SuperGroupData sg : superGroups) {
			// A null super group, or one without a description, gets no category, and its groups
			// are skipped with it.
			if (sg != null &&
				sg.getDescription() != null) {
				
				SourceListCategory superGroupCategory = new SourceListCategory(sg.getDescription());
				model.addCategory(superGroupCategory);
				Log.debug("adding super group to model: " + superGroupCategory.getText());
				
				List<GroupData> groups = app.getGroups(clientIdentifier, sg.getIdentifier(), false);
				for (GroupData group : groups) {
					
					// Uses a fixed 18x18 size rather than the Globals standard sizes. A missing
					// icon name or resource gives a null icon.
					Icon groupIcon = getImageFromResources(group.getIconName(), 18, 18);
					GroupSourceListItem groupItem = new GroupSourceListItem(clientIdentifier, sg.getIdentifier(), group.getIdentifier(),
							group.getDescription(), groupIcon);
					model.addItemToCategory(groupItem, superGroupCategory);
				}
			}
		}
		return model;
	}//reloadData()


	/**
	 * The item carries the client identifier so that listeners can tell which client finished
	 * loading. The old value is passed as null.
	 */
	public void fireLoadingCompletedNotification() {
		GroupLoadingCompletedNotificationItem notificationItem = new GroupLoadingCompletedNotificationItem();
		notificationItem.setClientIdentifier(clientIdentifier);
		Log.debug("GROUPSLISTMODELWRAPPER FIRING PROP GROUPLOADINGCOMPLETED...");
		NotificationCenter.getInstance().firePropertyChange(this,
				NotificationCenter.groupLoadingCompleted, null, notificationItem);
	}//fireLoadingCompletedNotification()

	

	
	
	/**
	 * invokeLater only queues the change, so this returns before the category is added. A failure
	 * inside the worker is logged, not thrown to the caller.
	 */
	protected void addCategoryToModel(final SourceListCategory cat) {
		Runnable worker = new Runnable() {
			public void run() {
				try {
					model.addCategory(cat);
				}
				catch (Exception ex) {
					Log.error("Error in groups loader, code #4716.", ex);
				}
			}
		};//worker
		SwingUtilities.invokeLater(worker);
	}//addCategoryToModel()
	

	/**
	 * Same deferred pattern as addCategoryToModel: the item is added later on the event thread,
	 * and errors are only logged.
	 */
	protected void addItemToCategoryInModel(final SourceListCategory cat, final GroupSourceListItem groupItem) {
		Runnable worker = new Runnable() {
			public void run() {
				try {
					model.addItemToCategory(groupItem, cat);
				}
				catch (Exception ex) {
					Log.error("Error in groups loader, code #4716.", ex);
				}
			}
		};//worker
		SwingUtilities.invokeLater(worker);
	}//addItemToCategoryInModel()
	
	
	/**
	 * Convenience overload that scales to the Globals standard item-image width and height.
	 */
	protected ImageIcon getImageFromResources(String imageName) {

		int height = Globals.standardHeightForItemsImages;
		int width = Globals.standardWidthForItemsImages;

		return getImageFromResources(imageName, width, height);
	}//getImageFromResources()

	/**
	 * Returns null when imageName is null or names no resource. Otherwise the name is resolved
	 * through the class loader under Globals.PathToGroupImages and scaled smoothly to width x
	 * height.
	 */
	protected ImageIcon getImageFromResources(String imageName, int width, int height) {
		
		ImageIcon ret = null;
		
		if (imageName != null) {
			
			String imagePath = Globals.PathToGroupImages + imageName;
			
			URL imgUrl = this.getClass().getClassLoader().getResource(imagePath);
			// A name that matches no resource gives no icon.
			ImageIcon img = imgUrl != null ? new ImageIcon(imgUrl) : null;
			
			if (img!=null) {
				
				// Replaces the unscaled icon with a smoothly scaled copy at the requested size.
				ret = new ImageIcon(img.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
			}
		}
		return ret;
	}//getImageFromResources()
	
	

}//GroupsListModelWrapper
