package com.pelvavik.ibackup.datatap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The constructor is protected, so instances come only from this package or from subclasses.
 */
public class DataTapGroupsTreeModel extends DefaultTreeModel {

	protected DataTapGroupsTreeModel(TreeNode root) {
		super(root);
	}
	
	/**
	 * Currently loads no nodes and returns null.
	 * 
	 * @param clientIdentifier
	 * @return
	 */
	protected DefaultMutableTreeNode loadTreeNodes(int clientIdentifier) {
		
		return null;
		
	}

}
