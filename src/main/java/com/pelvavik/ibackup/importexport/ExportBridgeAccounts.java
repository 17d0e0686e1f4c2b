package com.pelvavik.ibackup.importexport;

import com.pelvavik.ibackup.QuickBackup;

/**
 * Adds nothing of its own and uses the inherited spreadsheet export with PIN authorization.
 */
public class ExportBridgeAccounts extends ExportBridge {
	
	/**
	 * The constructor.
	 * 
	 * @param mainFrame the main Frame, needed to display modal pin authorization to export data
	 */
	public ExportBridgeAccounts(QuickBackup mainFrame) {
		
		super (mainFrame);

	}//ExportBridgeAccounts()

}//ExportBridgeAccounts
