/*
 * Keyboard handler for the account name edit field: Enter or Tab confirms the edit on the owning
 * panel and Escape cancels it, while other keys pass through untouched.
 */
package com.pelvavik.ibackup;

import com.pelvavik.ibackup.RecordPanel.DetailInfoPanel;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *	AccountNameKeyListener
 */
public class AccountNameKeyListener extends KeyAdapter {


	private DetailInfoPanel infoPanel;

	public AccountNameKeyListener(DetailInfoPanel infoPanel) {
		this.infoPanel = infoPanel;
	}

	public void keyPressed(KeyEvent evt) {
		int iKey = evt.getKeyCode();

		// With a null panel, every key is a no-op.
		if (iKey == KeyEvent.VK_ENTER || iKey == KeyEvent.VK_TAB) {
			if(this.infoPanel != null) this.infoPanel.confirmEditingAccountName();
		}
		else if (iKey == KeyEvent.VK_ESCAPE) {
			if(this.infoPanel != null) this.infoPanel.cancelEditingAccountName();
		}
	}
}
