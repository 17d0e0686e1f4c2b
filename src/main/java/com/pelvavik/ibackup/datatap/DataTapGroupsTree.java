/*
 * A JTree subclass whose constructor only calls the default JTree constructor.
 */
package com.pelvavik.ibackup.datatap;

import javax.swing.JTree;

public class DataTapGroupsTree extends JTree {

	public DataTapGroupsTree() {
		super();
	}
	
}
