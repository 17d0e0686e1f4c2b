package com.pelvavik.ibackup.importexport;

import com.pelvavik.ibackup.Format;
import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.GroupData;

import java.awt.FileDialog;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The ExportBridge application class adapts iBackup's Export
 * methods and facilities to the existing application code. 
 */
public abstract class ExportBridge {
	
	protected QuickBackup mainFrame = null;
	
	/**
	 * Returns null for any client identifier other than Accounts or DataTap, so callers must check
	 * the result before exporting.
	 */
	public static ExportBridge createExportBridge(int clientIdentifier, QuickBackup mainFrame) {
		
		ExportBridge ret = null;
		
		if (clientIdentifier == Globals.clientIdentifierAccounts)
			ret = new ExportBridgeAccounts(mainFrame);
		else if (clientIdentifier == Globals.clientIdentifierDataTap)
			ret = new ExportBridgeDataTap(mainFrame);
		
		return ret;
	}//createExportBridge()

	/**
	 * The constructor.
	 * 
	 * @param mainFrame the container frame for PIN prompting
	 * dialogs.
	 */
	protected ExportBridge(QuickBackup mainFrame) {
		
		this.mainFrame = mainFrame;
	}//ExportBridge()

	
	/**
	 * The main method for this class. This method exports 
	 * (or attempts to) the selected client to a CSV file
	 * with a user-specified filename and path. User interface
	 * features are included in this method, such as potential
	 * PIN inserting, authorization and confirmation dialogs with destination
	 * groups and potentially records.
	 * 
	 * @param selection the selected client to export 
	 */
	public void exportToFile(ExportSelection selection) {
		
		Log.debug("ExportBridge.exportToFile()");

		if (selection==null) {
			Log.error("Argument selection not valid in ExportBridge.exportToFile.", null);
			UIToolKit.showErrorDialog("Argument selection not valid in ExportBridge.");
			return;
		}

		// Only one busy operation may run at a time. If another is running, the export is refused
		// before the busy flag is touched.
		if (Session.getInstance().isApplicationBusy()) {
			String whatAppIsDoing = Session.getInstance().getApplicationBusyOperationDescription();
			String msg = "iBackup is "+whatAppIsDoing+". Please let it complete and try again.";
			UIToolKit.showErrorDialog(msg);
			return;
		}

		// From here on every exit must clear the busy flag. Each early return below does it, and
		// the last line covers both success and caught exceptions.
		Session.getInstance().setApplicationBusy (true, "exporting data");

		try {
			if (mainFrame==null)
				throw new Exception("Member ExportBridge.mainFrame is null.");
			
			// Identifier 0 means no application has been chosen in the selector.
			if (selection.getClientIdentifier()==0) {
				//no app selected
				StringBuffer sb = new StringBuffer();
				sb.append("Please select the application you want to export \n");
				sb.append("data from using the combo box located in the \n");
				sb.append("top-left corner of the window.");
				
				UIToolKit.showMessageDialog("No App selected for Export", sb.toString());
				Session.getInstance().setApplicationBusy (false, null);
				return;
			}
			
			// A missing or blank saved PIN means iBackup was never paired with this client, so
			// nothing can be exported yet.
			String savedPin = Application.getInstance().getSavedPIN(selection.getClientIdentifier());
			if (savedPin==null || savedPin.trim().length()==0) {
				//ibackup needs to sync with the app first
				String clientAppName = Application.getClientNameFromIdentifier(selection.getClientIdentifier());
				StringBuffer sb = new StringBuffer();
				sb.append ("iBackup needs to be paired with your copy \n");
				sb.append("of "+clientAppName+" before exporting a CSV file. \n");
				sb.append("Run a first backup from "+clientAppName+" to pair \n");
				sb.append("iBackup, then retry exporting data.");

				UIToolKit.showMessageDialog("iBackup Pairing Required", sb.toString());
				Session.getInstance().setApplicationBusy (false, null);
				return;
			}
			
			// Only Accounts data needs the last-backup PIN. A correct PIN resets the wrong-PIN
			// counter; a wrong one goes to handleWrongPinInput after the busy flag is cleared.
			if (Globals.clientIdentifierAccounts==selection.getClientIdentifier()) {
				
				String prompt = "<html>Enter the PIN or password from last backup to authorize the export of iAccounts records.</html>";
			
				if (UIToolKit.authorizeWithLastBackupPIN(mainFrame, selection.getClientIdentifier(), prompt, false)) {
					//authorized
					Application.getInstance().resetWrongPinsCounter(selection.getClientIdentifier());
				}
				else {
					//not authorized
					Session.getInstance().setApplicationBusy (false, null);
					
					Application.getInstance().handleWrongPinInput(selection.getClientIdentifier());
				    return;
				}
			}


			//display a save file dialog and write out the content
			String exportFilePath = this.getExportFilePath();
			
			// A null path means the save dialog was cancelled, and nothing is written or reported.
			// The same holds for a cancelled params dialog or one with no separator.
			if (exportFilePath!=null){
				
				ExportParams exportParams = UIToolKit.showExportParamsDialog(mainFrame, selection);
				
				if (exportParams!=null && exportParams.getSeparator()!=null) {
					
					List<AccountData> records = this.getExportData(selection, exportParams);
					
					//export the data from the app to Spreadsheet format
					ExportReports report = this.exportCsvDataSpreadsheetFormat(records, exportFilePath, exportParams);

					//display possible warnings
					if (report.getDescription()!=null)
						UIToolKit.showMessageDialog("Warning", report.getDescription());
				}
			}
		}
		catch (Exception ex) {
			UIToolKit.showErrorDialog(ex.getMessage());
		}
		
		Session.getInstance().setApplicationBusy (false, null);
	}//exportToFile()

	
	/**
	 * Gets the path for the export file by showing a file saving
	 * dialog window to the user and asking for the desired 
	 * destination of the exported data.
	 * 
	 * @return the path selected for exported data
	 */
	protected String getExportFilePath() {
		
		String ret = null;
		
		FileDialog dialog = new FileDialog(mainFrame, "Save export file As", FileDialog.SAVE);
		dialog.setVisible(true);
		
		// Returns null when the dialog is cancelled; otherwise the path joins the chosen directory
		// and file name.
		if (dialog.getFile()!=null) {
			File file = new File(dialog.getDirectory(),dialog.getFile());
			ret = file.getPath();
		}
		
		return ret;
	}//getExportFilePath()
	
	
	/**
	 * Creates an {@link AccountData} list for the specified {@link ExportSelection}
	 * and {@link ExportParams}. Example usage is creation of a list for a single {@link AccountData}
	 * object in case the user selected an individual record to export, or a list of all
	 * records in the selected group, or all groups (see 
	 * {@link ExportBridge#exportToFile(ExportSelection)}).
	 * 
	 * @param selection the object that holds the app and GUI-populated data about desired export selections
	 * @param params the object that holds ExportBridge-populated data
	 * @return the list of AccountData objects selected for exporting
	 */
	List<AccountData> getExportData(ExportSelection selection, ExportParams params) throws Exception {
	
		// The list starts empty and stays empty when the mode matches nothing, the selected group
		// has no identifier, or the selected record cannot be found. Exceptions are logged and
		// rethrown.
		if (selection==null)
			throw  new Exception("Argument selection is not valid in getExportData.");
		
		List<AccountData> ret = new ArrayList<AccountData> ();
		
		try {
			// ExportBridgeDataTap writes a new title whenever the group identifier changes between
			// consecutive records, so this list should keep each group's records together.
			if (params.userWantsToExportAllRecords()) {
				//fetch all records
				ret = Application.getInstance().getAccountsSortedByGroup(selection.getClientIdentifier(), true);
			}
			else if (params.userWantsToExportSelectedGroup()) {
				//fetch records from group
				if (selection.getGroup()!=null &&
					selection.getGroup().getIdentifier()!=null) {
					ret = Application.getInstance().getAccountsByGroup(selection.getClientIdentifier(), selection.getGroup().getIdentifier(),true);
				}
			}
			else if (params.userWantsToExportSelectedRecord()) {
				//fetch a single record
				if (selection.getAccount()!=null) {
					AccountData account = Application.getInstance().getAccountWithFields(selection.getClientIdentifier(), selection.getAccount().getIdentifier());
					if (account!=null) {

						ret.add(account);
					}
				}
			}
		}
		catch (Exception ex) {
			Log.error("Error in ExportBridge.getExportData()", ex);
			throw ex;
		}
		
		return ret;
	}//getExportData()
	

	/**
	 * Exports the supplied {@link AccountData} list to a spreadsheet
	 * format file. First columns 0 and 1 hold the Name of the Group
	 * and the Name of the Record. The following columns hold fields
	 * defined for the AccountData records. Column names are taken from
	 * AccountField types and are arranged to display appropriately in a spreadsheet
	 * as a delimited CSV file. 
	 * 
	 *  
	 * @param accounts the list of {@link AccountData} objects to export
	 * @param toFilePath where the result file will be written to
	 * @param params additional execution parameters for CSV formatting
	 * @return warnings about execution may appear here
	 */
	protected ExportReports exportCsvDataSpreadsheetFormat ( List<AccountData> accounts, String toFilePath, ExportParams params) throws Exception {
		
		// The accounts are scanned twice: first to collect every field type as a column, then to
		// write one row per record. A null accounts list or null params creates no file.
		BufferedWriter writer = null;
		
		ExportReports report = new ExportReports();
		
		try {
			if (accounts!=null && params!=null) {
				
				FileOutputStream fos= new FileOutputStream(new File(toFilePath));
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
				writer = new BufferedWriter(osw);
				
				
				//collect fields types
				LinkedHashMap<String,String> headerValues = new LinkedHashMap<String,String> ();

				//the two mandatory columns
				headerValues.put("Group Name", "");
				headerValues.put("Record Name", "");
				
				for (AccountData account : accounts) {
					if (account!=null &&
						account.getFields()!=null) {
						for (AccountField field : account.getFields()) {
							
							// A field type shared by several records yields a single column. A
							// type seen only on later records still gets a column, left empty for
							// the other rows.
							headerValues.put(field.getType(), "");
						}
					}
				}

				String csvHeader = "";
				// keys is taken once, after every column is known. LinkedHashMap keeps
				// first-insertion order, and a repeated put does not move a key, so each row's
				// values come out in this column order.
				String[] keys = new String[headerValues.size()];
				keys = headerValues.keySet().toArray(keys);
				for (int headerIndex=0; headerIndex < keys.length; headerIndex++) {
					
					String key = keys[headerIndex];
					// Only the first column has no leading separator. For example, with ";" the
					// keys Group Name, Record Name, User give "Group Name;Record Name;User". A
					// blank key still adds its separator, keeping columns aligned.
					String writableValue = ((headerIndex == 0) ? "" : params.getSeparator());
						
					if (key!=null && key.trim().length()>0)
						writableValue = writableValue + key;
					
					csvHeader = csvHeader + writableValue;
				}//for: the keys list
				
				this.appendLineToExportPath(csvHeader, writer);
				
				//write all accounts
				for (AccountData account : accounts) {
					
					// Records with no group identifier are skipped entirely. If the group cannot
					// be found, "--" is written as its name.
					if (account.getGroupIdentifier()!=null) {
						GroupData group = Application.getInstance().getGroup(account.getClientIdentifier(), account.getGroupIdentifier(), true);
						String groupName = ((group!=null) ? group.getDescription() : "--");
						
						headerValues.put("Group Name", groupName);
						headerValues.put("Record Name", account.getName());
						if (account.getFields()!=null) {
							for (AccountField field : account.getFields()) {
								
								// If a record has two fields of the same type, the later value
								// overwrites the earlier one.
								headerValues.put(field.getType(), field.getValue());
							}
						}

						String csvRecord = new String();
						String[] values = new String[headerValues.size()];
						values = headerValues.values().toArray(values);
						for (int valueIndex=0; valueIndex < values.length; valueIndex++) {
							
							String writableValue = ((valueIndex == 0) ? "" : params.getSeparator());
							String value = values[valueIndex];
							// A null or blank value becomes an empty cell but keeps its separator.
							// The separator check only sets a warning; the value is written
							// unchanged.
							if (value!=null && value.trim().length()>0) {

								if (-1!=value.indexOf(params.getSeparator())) {
									//chosen separator char already present inside record field value -- watch out
									report.setDescription(
											"Some exported records already contained the \n selected separator. Check carefully before importing \n the file into a spreadsheet.");
								}								
								
								writableValue = writableValue + value;
							}
							
							csvRecord = csvRecord + writableValue;
							
						}//for: the values list
						
						if (csvRecord!=null) {
							//write row
							this.appendLineToExportPath(csvRecord, writer);
						}
						
						//clean up the existing values
						for (int keyIndex=0; keyIndex < keys.length; keyIndex++) {
							
							// Resets every value to "" so this record's fields do not carry into
							// the next row. The keys remain, so the column order is unaffected.
							String key = keys[keyIndex];
							headerValues.put(key, "");
						}
					}
					
				}//for: each AccountData
				
			}
		}
		catch (Exception ex) {
			Log.error("Error during export.", ex);
			throw ex;
		}
		finally {
			
			// The writer is closed whether or not writing failed, and any exception is rethrown
			// after logging.
			if (writer!=null) {
				
				writer.close();
								
				Log.debug("Export successfully completed.");
			}
			
		}
		
		return report;
	}//exportCsvDataSpreadsheetFormat()
	
	
	
	/**
	 * Gets a CSV formatted textual representation of the 
	 * specified {@link AccountData} in the form of 
	 * <I> group name, record name, then type and value of each field </I>,
	 * all joined by the separator.
	 * 
	 * @param groupName the Name of the Group the record belongs to
	 * @param account the {@link AccountData} to transform to CSV
	 * @param separator the String to separate the single values
	 * @return the textual CSV representation
	 */
	protected String getAccountCsv(String groupName, AccountData account, String separator) throws Exception {
		
		// Unlike the spreadsheet format, each field is written inline as a type and value pair.
		// For example, with ";" this gives "Bank;Main;User;bob". Returns null for a null account,
		// and StringBuffer writes any null part as "null".
		if (separator==null)
			throw new Exception("Record separator not defined.");
	
		String ret = null;
		
		try {
			if (account!=null) {
				
				StringBuffer sb = new StringBuffer();

				sb.append(groupName);
				sb.append(separator);
				sb.append(account.getName());
				
				if (account.getFields()!=null) {
					
					for (AccountField field : account.getFields()) {
						
						sb.append(separator);
						sb.append(field.getType());
						sb.append(separator);
						sb.append(field.getValue());
					}//for
				}//if
				ret = sb.toString();
			}
		}
		catch (Exception ex) {
			Log.error("Error in ExportBridge.getAccountCsv().", ex);
			throw ex;
		}
		
		return ret;
	}//getAccountCsv()
	
	
	/**
	 * Appends a line of text to the writer.
	 * 
	 * @param textToAppend the text to append to the file
	 * @param writer the output stream/writer for the file
	 */
	protected void appendLineToExportPath(String textToAppend, BufferedWriter writer) throws Exception {
		
		// Nothing is written when the writer or text is null. Text that is empty after
		// Format.removeDoubleSpacesAndNewLines produces no line at all. Write errors are rethrown
		// as a plain Exception carrying the original message.
		try {
			if (writer!=null && textToAppend!=null) {
				
				String cleanedText = Format.removeDoubleSpacesAndNewLines(textToAppend);
				if (cleanedText.length()>0) {
				
					writer.write(cleanedText);
					writer.newLine();
				}
			}
		}
		catch (Exception ex) {
			Log.error("Error in ExportBridge.appendLineToExportPath().", ex);
			throw new Exception("Could not write to export file. "+ex.getLocalizedMessage());
		}
	}//appendLineToExportPath()
	

}//ExportBridge
