/*
 * Implements every SourceListModelListener callback with an empty body. Registering it on a model
 * therefore has no effect on adding, removing or changing categories and items, and nothing
 * happens until these methods are filled in.
 */
package com.pelvavik.ibackup.datatap;

import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModelListener;

public class GroupsSourceListModelListener implements SourceListModelListener {

	@Override
	public void categoryAdded(SourceListCategory category, int index) {
		
	}

	@Override
	public void categoryRemoved(SourceListCategory category) {
		
	}

	@Override
	public void itemAddedToCategory(SourceListItem item,
			SourceListCategory category, int index) {
		
	}

	@Override
	public void itemAddedToItem(SourceListItem item, SourceListItem parentItem,
			int index) {
		
	}

	@Override
	public void itemChanged(SourceListItem item) {
		
	}

	@Override
	public void itemRemovedFromCategory(SourceListItem item,
			SourceListCategory category) {
		
	}

	@Override
	public void itemRemovedFromItem(SourceListItem item,
			SourceListItem parentItem) {
		
	}

}//GroupsSourceListModelListener
