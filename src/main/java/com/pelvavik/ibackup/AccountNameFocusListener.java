package com.pelvavik.ibackup;

import com.pelvavik.ibackup.RecordPanel.DetailInfoPanel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 *	AccountNameFocusListener
 */
public class AccountNameFocusListener implements FocusListener {
	
	/**
	 * A null panel makes this listener ignore focus changes.
	 */
	protected DetailInfoPanel infoPanel;

	/** Creates a new listener. 
	  *
      *	@param infoPanel Reference to panel owning the edit field interested by focus events.
	  */
	public AccountNameFocusListener(DetailInfoPanel infoPanel) {
		this.infoPanel = infoPanel;
	}

    
    /** Does nothing */
	public void focusGained(FocusEvent e) {
		
    }

    /** Notifies the panel when focus is lost; confirms the account name change. */
	public void focusLost(FocusEvent e) {
		// Losing focus commits the name, just as Enter or Tab does, so clicking elsewhere keeps
		// what was typed.
		if(this.infoPanel != null) {
			Log.debug("AccountNameFocusListener detected focus lost, stopping editing of accont name...");
			this.infoPanel.confirmEditingAccountName();
		}
	}
	
}
