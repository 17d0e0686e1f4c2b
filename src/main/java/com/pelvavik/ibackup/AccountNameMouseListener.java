package com.pelvavik.ibackup;

import com.pelvavik.ibackup.RecordPanel.DetailInfoPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Timer;

/**
 *	AccountNameMouseListener
 *  Mouse listener for the account name field in Details panel, will start off
 *  change to account name if user double clicks mouse on field.
 */
public class AccountNameMouseListener extends MouseAdapter 
{
	class TimerActionListener implements ActionListener	{
	    public void actionPerformed(ActionEvent e) {
	    	clickCount = 0;
	    }
	}

	private int 		clickCount;
	private Timer 		timer;
	
	private DetailInfoPanel infoPanel;

	/** Creates a new listener. 
	  *
	  * @param infoPanel Reference to panel owning the edit field interested by mouse events.
	  */
	public AccountNameMouseListener(DetailInfoPanel infoPanel) {
		clickCount = 0;
	    // This is a one-shot 300 ms window. When it fires, the click count is reset.
	    timer = new javax.swing.Timer(300, new TimerActionListener());
	    timer.setRepeats(false);
		this.infoPanel = infoPanel;
	}

	/**
	 * Editing starts only when the reported click count is exactly 2 and the timer is still
	 * running. For example, a first click at 0 ms starts the timer, a second click at 200 ms stops
	 * it and starts editing, and the timer is then restarted.
	 */
	public void mouseClicked(MouseEvent event) {
		clickCount = event.getClickCount();
		if(clickCount == 2) {
			Log.debug("AccountNameMouseListener detected double mouse click.");
	        if(timer.isRunning()) {
	        	timer.stop();
	        	if(this.infoPanel != null) {
	        		Log.debug("Requesting info panel to start editing account name...");
	        		this.infoPanel.startEditingAccountName();
	        	}
	        }
	    }
	    if(!timer.isRunning()) timer.start();
	}
	
}
