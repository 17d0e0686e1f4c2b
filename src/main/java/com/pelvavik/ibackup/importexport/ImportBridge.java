/*
 * Runs a CSV import into one client's data on a background thread. create picks the subclass from
 * the client identifier. run refuses to start while the session is busy or the client is unpaired;
 * otherwise it marks the session busy and hands off to the subclass's importFromFile. The shared
 * helpers let subclasses pick files through modal AWT dialogs, read lines, split them on a
 * separator and append error reports. They also post the activity indicator's start and stop to
 * the Swing event thread, and stopping is the step that clears the session busy flag.
 */
package com.pelvavik.ibackup.importexport;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.AccountData;

import java.awt.FileDialog;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

public abstract class ImportBridge extends Thread {

	
	
	protected QuickBackup mainFrame;
	protected int clientIdentifier;
	/**
	 * A list of strings representing all the lines
	 * of the file chosen for import.
	 */
	protected List<String> lines;
	protected ActionListener progress;
	
	/**
	 * Only the accounts and data-tap identifiers are accepted. Any other value throws, so a caller
	 * never receives null.
	 */
	public static ImportBridge create(QuickBackup mainFrame, int _clientIdentifier, ActionListener progress) throws Exception {
		ImportBridge ret = null;
		if (_clientIdentifier == Globals.clientIdentifierAccounts) {
			ret = new ImportBridgeAccounts(mainFrame, progress);
		} else if (_clientIdentifier == Globals.clientIdentifierDataTap) {
			ret = new ImportBridgeDataTap(mainFrame, progress);
		} else {
			throw new Exception("Client identifier not set.");
		}
		return ret;
	}
	
	
	protected ImportBridge(QuickBackup mainFrame, int clientIdentifier,
			ActionListener progress) {
		this.mainFrame = mainFrame;
		this.clientIdentifier = clientIdentifier;
		this.setPriority(Thread.MIN_PRIORITY);
		this.progress = progress;
	}


	public void run() {
		try {
			// Any exception thrown in this block ends up in the error dialog shown by the catch
			// below.
			if (clientIdentifier == 0)
				throw new Exception("Client identifier not set.");
			// While another operation holds the busy flag, the user is told what that operation is
			// and nothing is imported.
			if (Session.getInstance().isApplicationBusy()) {
				String whatAppIsDoing = Session.getInstance().getApplicationBusyOperationDescription();
				String msg = "iBackup is "+whatAppIsDoing+". Please let it complete and try again."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				UIToolKit.showMessageDialog("Warning", msg); //$NON-NLS-1$
			} else {
				String savedPin = Application.getInstance().getSavedPIN(clientIdentifier);
				// A missing or blank saved PIN counts as unpaired. The user is told to run a
				// backup from the client first.
				if (savedPin == null || savedPin.trim().length() == 0) {
					String clientAppName = Application.getClientNameFromIdentifier(clientIdentifier);
					showPairingAlert(clientAppName);
				} else {
					// The flag set here is cleared only by stopActivityIndicator, which the
					// subclass must reach, for example from a finally block.
					Session.getInstance().setApplicationBusy(true, "importing data"); //$NON-NLS-1$
					importFromFile();
				}
			}
		} catch (Exception ex) {
			UIToolKit.showErrorDialog ("Ooops... an error prevented file import. "+ex.getMessage()); //$NON-NLS-1$
		}
	}

	
	/**
	 * Runs on this import thread. Implementations choose the file, import it and must end with
	 * stopActivityIndicator.
	 */
	protected abstract void importFromFile();
	
	
	
	protected void startActivityIndicator() {
		Runnable worker = new Runnable() {
			public void run()
			{
				mainFrame.startOperation("Importing data..."); //$NON-NLS-1$
			}
		};
		// Posted with invokeLater so that Swing components are touched only on the event thread;
		// this thread does not wait for it.
		SwingUtilities.invokeLater(worker);
	}
	
	protected void stopActivityIndicator(final int _clientIdentifier) {
		Runnable worker = new Runnable() {
			public void run()
			{
				// Clearing the busy flag inside the posted task means it happens after any UI work
				// queued earlier, including startOperation.
				Session.getInstance().setApplicationBusy(false, null);
				mainFrame.stopOperation(_clientIdentifier);
			}
		};
		SwingUtilities.invokeLater(worker);
	}
	
	
	protected void createErrorsReport(String importFilePath, List<ImportError> errors) throws Exception {
		// Nothing is written for a null or empty list. Cancelling the save dialog also skips the
		// report without notice.
		if (errors == null || errors.size() == 0)
			return;
		String errorsLogPath = getErrorLogFilePath();
		if (errorsLogPath == null)
			return;
		Date date = new Date();
		// The file is opened in append mode, so several sessions can pile up in one file, each
		// headed by a dashed line and its date.
		BufferedWriter writer = new BufferedWriter(new FileWriter(errorsLogPath, true));
		writer.write("---------------------------------------------------------"); //$NON-NLS-1$
		writer.newLine();
		writer.write ("Import session dated "+date.toString()); //$NON-NLS-1$
		writer.newLine();
		writer.write("Some errors found in "+importFilePath); //$NON-NLS-1$
		writer.newLine();
		writer.write("The following lines could not be imported"); //$NON-NLS-1$
		writer.newLine();
		// Entries are numbered from 1. For example, the third error is written as "3: <line>
		// (<desc>)".
		Integer i = new Integer(1);
		for (ImportError err : errors) {
			writer.write(i.toString()+": "+err.getLine()+" ("+err.getDesc()+")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			writer.newLine();
			i++;
		}
		writer.flush();
		writer.close();
	}
	
	
	protected String getImportFilePath() {
		String ret = null;
		// The dialog is modal, so this blocks until the user closes it. The method returns null on
		// cancel.
		FileDialog dialog = new FileDialog(mainFrame, "Open CSV file", FileDialog.LOAD); //$NON-NLS-1$
		dialog.setVisible(true);
		if (dialog.getFile() != null) {
		    File file = new File(dialog.getDirectory(), dialog.getFile());
		    ret = file.getPath();
		}
		return ret;
	}
	
	protected String getErrorLogFilePath() {
		String ret = null;
		FileDialog dialog = new FileDialog(mainFrame, "Save errors report as...", FileDialog.SAVE); //$NON-NLS-1$
		dialog.setFile("ibackup_import_errors.txt"); //$NON-NLS-1$
		dialog.setVisible(true);
		if (dialog.getFile() != null) {
		    File file = new File(dialog.getDirectory(), dialog.getFile());
		    ret = file.getPath();
		}
		return ret;
	}
	
	
	/**
	 * The backslash escapes the separator so that a regex symbol such as "|" splits literally:
	 * "a|b|c" with "|" gives [a, b, c]. String.split drops trailing empty fields, and a null or
	 * empty line returns null.
	 */
	protected String[] getSeparatedImportTokens (String line, String separator) {
		String[] ret = null;
		if (line != null && line.length() > 0)
			ret = line.split("\\"+separator); //$NON-NLS-1$
		return ret;
	}
	
	/**
	 * A null path writes nothing. The finally block closes the writer whatever close says, so each
	 * call opens and closes the file. Any failure is rethrown as one generic message.
	 */
	protected void appendLineToExportPath(String textToAppend, String filePath, boolean close) throws Exception {
		BufferedWriter writer = null;
		try {
			if (filePath != null) {
				writer = new BufferedWriter(new FileWriter(filePath, true));
				writer.write(textToAppend);
				writer.newLine();
				if (close) {
					writer.flush();
					writer.close();
				}
			}
		} catch (Exception ex) {
			throw new Exception("Cannot access export file."); //$NON-NLS-1$
		} finally {
			if (writer != null)
				writer.close();
		}		
	}
	
	protected void showPairingAlert(String clientAppName) {
		StringBuffer sb = new StringBuffer();
		sb.append("iBackup needs to be paired with your copy \n");//$NON-NLS-1$
		sb.append("of "+clientAppName+" before importing a CSV file. \n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Run a first backup from "+clientAppName+" to pair \n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("iBackup, then retry importing data."); //$NON-NLS-1$
		UIToolKit.showMessageDialog("iBackup Pairing Required", sb.toString()); //$NON-NLS-1$
	}
	
	
	/**
	 * Returns the first match of the exact-name lookup, or null when there is none. Any further
	 * matches are ignored.
	 */
	protected AccountData getMatchingAccount(int clientIdentifier, String groupIdentifier, String accountName) throws Exception {
		AccountData ret = null;
		List<AccountData> accounts = Application.getInstance().getAccountsByGroupAndExactName(clientIdentifier, 
				groupIdentifier, accountName, true);
		if (accounts != null && accounts.size() > 0) {
			ret = accounts.get(0);
		}
		return ret;
	}
	
	
	protected List<String> getAllLines(String fromFilePath) throws Exception {
		List<String> file = new ArrayList<String>();
	    BufferedReader in = null;
	    try {
	    	Log.debug("inizio lettura..."); //$NON-NLS-1$
	        in = new BufferedReader( new FileReader( fromFilePath) );
	        // An empty file also reports not ready, so it fails here as an access error.
	        if ( !in.ready( ) ) 
	        	throw new Exception("Cannot access file at "+fromFilePath);  //$NON-NLS-1$
	        String line = null;
	        while ( ( line = in.readLine( ) ) != null )
	        {
	        	file.add(line);
	        	// Lets other threads run between lines of a long file.
	        	yield();
	        }
	    } catch (Exception ex) {
	    	throw ex;
	    } finally {
	    	// Closes the reader on both success and failure. The caught exception is rethrown
	    	// unchanged.
	    	if (in != null)
	    		in.close( );
	    }
    	Log.debug("inizio lettura..."); //$NON-NLS-1$
	    return file;
	}
	
}
