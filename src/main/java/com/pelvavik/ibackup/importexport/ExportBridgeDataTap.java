package com.pelvavik.ibackup.importexport;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.datatap.DataTapExportFormat;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.GroupData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Writes DataTap data in a simple layout, one line per record and no header row, instead of the
 * inherited spreadsheet layout.
 */
public class ExportBridgeDataTap extends ExportBridge {
	
	public static int clientIdentifier = Globals.clientIdentifierDataTap;

	
	/**
	 * The constructor.
	 * 
	 * @param mainFrame the main Frame, needed to display modal dialogs while exporting data
	 */
	public ExportBridgeDataTap (QuickBackup mainFrame) {
		
		super (mainFrame);
		
	}//ExportBridgeDataTap()
	
	
	/**
	 * The main method for this class. This method exports
	 * (or attempts to) the selected client to a CSV file
	 * with a user-specified filename and path. User interface
	 * features are included in this method, such as pairing
	 * checks and dialogs for the destination file and export parameters.
	 *
	 * @param selection the selected client to export
	 */
	public void exportToFile(ExportSelection selection) {
		
		// Unlike ExportBridge.exportToFile, there is no check for client identifier 0 and no PIN
		// prompt; pairing is the only gate. The busy flag is still cleared on every exit.
		Log.debug("ExportBridgeDataTap.exportToFile()");
		
		if (selection==null) {
			Log.error("Argument selection not valid in ExportBridge.exportToFile.", null);
			UIToolKit.showErrorDialog("Argument selection not valid in ExportBridge.");
			return;
		}
		
		if (Session.getInstance().isApplicationBusy()) {
			String whatAppIsDoing = Session.getInstance().getApplicationBusyOperationDescription();
			String msg = "iBackup is "+whatAppIsDoing+". Please let it complete and try again.";
			UIToolKit.showErrorDialog(msg);
			return;
		}
		
		Session.getInstance().setApplicationBusy (true, "exporting data");
		
		try {
			if (mainFrame==null)
				throw new Exception("Member ExportBridge.mainFrame is null.");
			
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
			
			
			//display a save file dialog and write out the content
			String exportFilePath = this.getExportFilePath();
			
			if (exportFilePath!=null){
				
				ExportParams exportParams = UIToolKit.showExportParamsDialog(mainFrame, selection);
				
				if (exportParams!=null && exportParams.getSeparator()!=null) {
					
					List<AccountData> records = this.getExportData(selection, exportParams);
					
					//export the data from the app to the simple format
					ExportReports report = this.exportCsvDataSimpleFormat(records, exportFilePath, exportParams);
					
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
	 * Exports the supplied records one row each, with the record name
	 * followed by the field values. When all records are exported, each
	 * group is introduced by a title line.
	 */
	private ExportReports exportCsvDataSimpleFormat(List<AccountData> accounts, String toFilePath, ExportParams params) throws Exception {
		
		BufferedWriter writer = null;
		
		ExportReports report = new ExportReports();
		
		DataTapExportFormat exportFormat = new DataTapExportFormat();
		
		try {
			// A null accounts list creates no file.
			if (accounts!=null) {
				
				FileOutputStream fos= new FileOutputStream(new File(toFilePath));
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
				writer = new BufferedWriter(osw);
				
				// Starts as an empty string, so the first record with a non-empty group identifier
				// always gets a title.
				String currentGroupIdentifier = new String();
				
				//write one row for each account
				for (AccountData account : accounts) {
					
					// Records without a group identifier are skipped, including their title.
					if (account.getGroupIdentifier()!=null) {
						
						// Titles are written only when all records are exported. A single group or
						// record comes out as plain rows.
						boolean showTableNames = params.getExportWhat() == ExportParams.EXPORT_ALL_RECORDS;
						if (showTableNames && !account.getGroupIdentifier().equals(currentGroupIdentifier)){
							//group changed -- just write the new group as a further title in the list
							currentGroupIdentifier = account.getGroupIdentifier();

							// A single space is passed as a spacer before each title.
							// appendLineToExportPath writes nothing if cleaning leaves it empty.
							this.appendLineToExportPath(" ", writer);
							
							GroupData group = Application.getInstance().getGroup(account.getClientIdentifier(), account.getGroupIdentifier(), true);
							// A missing group or description writes no title line. The group still
							// becomes current, so its later records do not retry the title.
							if (group!=null && group.getDescription()!=null){
								String currentListTitle = "Form: " + group.getDescription();
								this.appendLineToExportPath(currentListTitle, writer);
							}
						}
						
						StringBuffer csvRecord = new StringBuffer (account.getName());
						
						if (account.getFields()!=null) {
							//fill data values
							for (AccountField field : account.getFields()) {
								
								// Every field adds a separator even when its value is empty, so
								// positions stay aligned. For example, with ",", name "Bob" and
								// values "a", "", "c" give "Bob,a,,c".
								csvRecord.append(params.getSeparator());
								
								//value
								String value = field.getValue();
								if (value!=null) {
									
									String trimmedValue = value.trim();
									if (trimmedValue.length()>0) {
																				
										// The separator check looks at the raw value, but the text
										// written is what DataTapExportFormat renders for the
										// field. The check only sets a warning.
										if (-1!=value.indexOf(params.getSeparator())) {
											//chosen separator char already present inside record field value -- watch out
											report.setDescription(
													"Some exported records already contained the \n selected separator. Check carefully before importing \n the file into a spreadsheet.");
										}
										
										value = exportFormat.renderAccountFieldValue(field);
										csvRecord.append(value);
									}
								}
							}
						}
						
						if (csvRecord!=null) {
							//write row
							this.appendLineToExportPath(csvRecord.toString(), writer);
						}
						
					}//if groupidentifier
					
				}//for: each AccountData
				
			}
		}
		catch (Exception ex) {
			Log.error("Error during export.", ex);
			throw ex;
		}
		finally {
			
			if (writer!=null) {
				
				writer.close();
				
				Log.debug("Export successfully completed.");
			}
		}
		
		return report;
	}//exportCsvDataSimpleFormat()
	
	
}//ExportBridgeDataTap
