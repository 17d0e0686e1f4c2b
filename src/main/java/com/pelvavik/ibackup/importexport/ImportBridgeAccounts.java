package com.pelvavik.ibackup.importexport;

import com.pelvavik.ibackup.Format;
import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.InfiniteProgressPanel2;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports accounts from a spreadsheet-style CSV. The first non-empty line holds headers. Column 0
 * is the group, column 1 is the account name, and every later column's header names the field
 * type.
 */
public class ImportBridgeAccounts extends ImportBridge {
	
	// The identifier, in milliseconds, of the last group created by an import.
	protected static long lastGroupMillis = 0;
	
	public ImportBridgeAccounts(QuickBackup mainFrame, ActionListener progress) {
		super (mainFrame, Globals.clientIdentifierAccounts, progress);
	}
	
	protected void importFromFile() {
		Log.debug("ImportBridgeAccounts.importFromFile()..."); //$NON-NLS-1$
		try {
			if (this.mainFrame == null)
				throw new Exception("Member ImportBridge.mainFrame is null."); //$NON-NLS-1$
			if (this.clientIdentifier != Globals.clientIdentifierAccounts)
				throw new Exception("Wrong client identifier, import aborted."); //$NON-NLS-1$
			String importFilePath = getImportFilePath();
			if (importFilePath != null) {
				ImportParams importParams = UIToolKit.showImportParamsDialogForAccounts(mainFrame);
				if (importParams != null && importParams.getSeparator() != null) {
					startActivityIndicator();
					List<ImportError> errors = importCsvDataSpreadsheetFormat(this.clientIdentifier, 
							importFilePath, importParams);
					if (errors != null && errors.size() > 0) {
						UIToolKit.showErrorDialog("Cannot import data, errors found \n in import file. Click Ok to \n save errors report."); //$NON-NLS-1$
						createErrorsReport(importFilePath, errors);
					}
				}
			}
		} catch (Exception ex) {
			UIToolKit.showErrorDialog(ex.getMessage());
		} finally {
			// Runs even when the user cancels a dialog, because run() set the busy flag before
			// calling this method.
			stopActivityIndicator(this.clientIdentifier);
		}
	}
	
	
	/**
	 * Header rule: at least two columns, none blank, each at most MaxImportFieldSize characters.
	 * An empty line passes.
	 */
	protected String firstLineFormatIsValidSpreadsheetFormat(String line, String separator) {
		if (separator == null)
			return "Invalid separator selected."; //$NON-NLS-1$
		if (line == null)
			return "Line contains no valid data."; //$NON-NLS-1$
		if (line.length() > 0) {
			String[] tokens = getSeparatedImportTokens(line, separator);
			if (tokens == null)
				return "Separator \""+separator+"\" not found in line."; //$NON-NLS-1$ //$NON-NLS-2$
			if (tokens.length < 2)
				return "Line does not contain the two mandatory initial columns."; //$NON-NLS-1$
			for (String s : tokens) {
				if (s == null)
					return "Header should not contain zero-length or empty fields."; //$NON-NLS-1$
				if (s.trim().length() == 0)
					return "Header should not contain zero-length or empty fields."; //$NON-NLS-1$
				if (s.length() > Globals.MaxImportFieldSize)
					return "Header field \""+s+"\" is too long (max length:"+Globals.MaxImportFieldSize+" chars)."; //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else 
			return null;
		return null;
	}
		
	protected String lineFormatIsValidSpreadsheetFormat(String line, String separator, 
			List<String> headers) {
		if (separator == null)
			return "Invalid separator selected."; //$NON-NLS-1$
		if (headers == null)
			return "File contains invalid format of first line, no column headers found."; //$NON-NLS-1$
		if (line == null)
			return "Line contains no valid data."; //$NON-NLS-1$
		if (line.length() == 0)
			return "Line contains no valid data."; //$NON-NLS-1$
		String[] tokens = getSeparatedImportTokens(line, separator);
		if (tokens == null)
			return "Separator \""+separator+"\" not found in line."; //$NON-NLS-1$ //$NON-NLS-2$
		// The token count is capped by the header count, which importAccountFields relies on when
		// it calls headers.get(i).
		if (tokens.length > headers.size())
			return "Line contain more fields than record definition at first line."; //$NON-NLS-1$
		for (String s : tokens) {
			if (s != null && s.length() > Globals.MaxImportFieldSize)
				return "Content of field \""+s+"\" is too long (max length:"+Globals.MaxImportFieldSize+" chars)."; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}
	
	protected List<String> getCsvHeadersSpreadsheetFormat(String line, String separator) {
		if (line == null)
			return null;
		if (line.length() == 0)
			return null;
		String[] tokens = getSeparatedImportTokens(line, separator);
		if (tokens == null)
			return null;
		if (tokens.length == 0)
			return null;
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < tokens.length; i++) {
			String s = tokens[i];
			if (s == null)
				continue;
			if (s.trim().length() > 0) {
					// add(i, ...) stays in range only because first-line validation rejects blank
					// header fields, so no index is skipped.
					ret.add(i, s.trim());
			}
		}
		return ret;
	}
	
	/**
	 * The first non-empty line is the header, and a bad header throws at once, aborting the whole
	 * import. Errors on later lines are collected instead, and the caller imports nothing unless
	 * the list is empty.
	 */
	protected List<ImportError> runFirstPassValidationOnImportFileContent(List<String> lines, ImportParams importParams) throws Exception {
		List<ImportError> ret = new ArrayList<ImportError>();
		String error = null;
		if (lines != null) {
			int i = 0;
			List<String> csvHeaders = null;
			for (String line : lines) {
				if (line == null)
					continue;
				if (line.length() > 0) {
					// validate first line
					if (i++ == 0) {
						if ((error = firstLineFormatIsValidSpreadsheetFormat(line, importParams.getSeparator())) != null) {
							ret.add(new ImportError (error, line));
							StringBuffer sb = new StringBuffer();
							sb.append("The first line of the imported file does not comply\n");//$NON-NLS-1$
							sb.append("with the format documented in the on-line help.\n"); //$NON-NLS-1$
							sb.append(error);
							Log.debug("Missing record definition, fatal error, cannot continue import subsequent lines."); //$NON-NLS-1$
							throw new Exception(sb.toString());
						}
						// cache CSV headers to give meaning to fields
						csvHeaders = getCsvHeadersSpreadsheetFormat(line, importParams.getSeparator());
					} else {
						// validate subsequent lines
						if ((error = lineFormatIsValidSpreadsheetFormat(line, importParams.getSeparator(), csvHeaders)) != null) {
							ret.add(new ImportError (error, line));
						}
					}
				}
			}
		}
		return ret;
	}
	
	protected List<ImportError> importCsvDataSpreadsheetFormat (final int clientIdentifier, 
			String fromFilePath, final ImportParams importParams) throws Exception {
		if (importParams == null)
			throw new Exception ("Argument importParams is not valid."); //$NON-NLS-1$
		if (importParams.getSeparator() == null)
			throw new Exception ("Argument importParams.separator is not valid."); //$NON-NLS-1$
		if (importParams.getSeparator().trim() == null)
			throw new Exception ("Argument importParams.separator is empty."); //$NON-NLS-1$
		// Only MergeDuplicates and SkipDuplicates are accepted.
		if (importParams.getActionOnDuplicates() != ImportParams.MergeDuplicates &&
				importParams.getActionOnDuplicates() != ImportParams.SkipDuplicates)
			throw new Exception ("Argument importParams.action contains undocumented value."); //$NON-NLS-1$
		List<ImportError> errors = null;
		try {
			if (fromFilePath != null) {
				List<String> lines = getAllLines(fromFilePath);
				if (lines != null) {
					errors = runFirstPassValidationOnImportFileContent(lines, importParams);
					// Rows are written only when the first pass found no error; its non-empty list
					// is returned with nothing imported. A row that fails to import adds its error.
					if (errors != null && errors.size() == 0) {
						int rowIndex = 0;
						List<String> headers = null;
						Log.debug("Import loop starting..."); //$NON-NLS-1$
						int total = lines.size();
						for (final String line : lines) {
							if (line == null)
								continue;
							if (line.length() > 0) {
								if (rowIndex++ == 0) {
									//cache the headers at first line
									headers = getCsvHeadersSpreadsheetFormat(line, importParams.getSeparator());
									continue;
								}
								String cleanLine = Format.removeDoubleSpacesAndNewLines(line);
								// rowIndex already counts this line, the header being line 1.
								final String statusMsg = "Importing line "+Integer.toString(rowIndex) //$NON-NLS-1$
										+" of "+Integer.toString(total)+"..."; //$NON-NLS-1$ //$NON-NLS-2$
								/*
								 * importLineSpreadsheetFormat updates the UI (e.g. the progress indicator),
								 * so it is executed on the Swing Event Dispatcher thread.
								 */
								String failure = spawnImportLine(clientIdentifier, cleanLine, importParams, headers, statusMsg);
								if (failure != null)
									errors.add(new ImportError(failure, line));
							}
						}
						Log.debug("Import loop terminating..."); //$NON-NLS-1$
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		return errors;
	}


	/**
	 * invokeAndWait blocks this thread until the row is applied, so rows reach storage in file
	 * order, one at a time. A failing row is logged, its error returned, and the loop continues
	 * with the next one. progress must be an InfiniteProgressPanel2, or the cast fails and is
	 * reported like any row error.
	 */
	protected String spawnImportLine(final int clientIdentifier, final String cleanLine, final ImportParams importParams, final List<String> headers, final String statusMessage) {
		final String[] failure = new String[1];
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					try {
						importLineSpreadsheetFormat(clientIdentifier, cleanLine, importParams, headers);
						((InfiniteProgressPanel2) ImportBridgeAccounts.this.progress).updateCircle(statusMessage);
					} catch (Exception e) {
						Log.error ("Error in import bridge while spawning import task on Swing EDT.", e); //$NON-NLS-1$
						failure[0] = String.valueOf(e.getMessage());
					} 
				}
			});
		} catch (InterruptedException e) {
			Log.error ("Error during spawn of importer in Swing EDT, errcode #9212738", e); //$NON-NLS-1$
		} catch (InvocationTargetException e) {
			Log.error ("Error during spawn of importer in Swing EDT, errcode #9212739", e); //$NON-NLS-1$
		}
		return failure[0];
	}

	
	protected void importLineSpreadsheetFormat (int clientIdentifier, String line, 
			ImportParams importParams, List<String> headers) throws Exception {
		String[] tokens = getSeparatedImportTokens(line, importParams.getSeparator());
		if (tokens == null || tokens.length < 1)
			return;
		String groupName = tokens[0];
		if (groupName != null && groupName.trim().length() > 0) {
			// The group is created or touched even when the row has no usable account name.
			String groupIdentifier = importGroupIfNotExists(clientIdentifier, groupName);
			if (tokens.length < 2)
				return;
			String accountName = tokens[1];
			if (accountName == null || accountName.trim().length() == 0)
				return;
			accountName = accountName.trim();
			AccountData account = getMatchingAccount(clientIdentifier, groupIdentifier, accountName);
			// Matching is by exact trimmed name within the group. With SkipDuplicates only the
			// name is rewritten, and existing fields stay unchanged.
			if (account != null) {
				// current account already exists
				Application.getInstance().updateAccountName (clientIdentifier, account.getIdentifier(), 
						accountName);
				if (ImportParams.MergeDuplicates == importParams.getActionOnDuplicates()) {
					// we are merging duplicates, append all fields to the existing account
					importAccountFields(clientIdentifier, account, tokens, headers);
				}
			} else {
				// current account is new, account name does not exist at this point
				account = new AccountData();
				account.setName(accountName);
				account.setGroupIdentifier(groupIdentifier);
				account.setIdentifier(Application.getInstance().insertAccount(clientIdentifier, account));
				// add all remaining fields
				importAccountFields(clientIdentifier, account, tokens, headers);
			}
		}
	}
	
	
	/**
	 * Maps token i to the type headers.get(i), starting at i = 2. Example: header
	 * "Group;Account;User;Password" with row "Home;Mail;bob;x" gives User=bob and Password=x.
	 * Columns whose header is blank are skipped.
	 */
	protected void importAccountFields(int clientIdentifier, AccountData account, 
			String[] tokens, List<String> headers) throws Exception {
		if (account == null || tokens == null || headers == null)
			return;
		if (account.getIdentifier() <= 0)
			return;
		if (tokens.length < 3)
			return;
		int fieldPosition = 0;
		// third token = first field
		for (int i = 2; i < tokens.length; i++) {
			// header field = field type
			String fieldType = headers.get(i);
			String fieldValue = tokens[i];
			if (fieldType != null && fieldType.trim().length() > 0) {
				AccountField field = new AccountField();
				field.setType(fieldType.trim());
				if (fieldValue != null && fieldValue.trim().length() > 0)
					field.setValue(fieldValue.trim());
				// A field type already on the account is updated in place, with the trimmed value;
				// a blank cell leaves it as it is. Only new types are inserted, numbered by
				// position from 0 in column order.
				if (account.hasFieldType(field.getType())) {
					if (field.getValue() != null)
						Application.getInstance().updateAccountField (clientIdentifier, 
								account.getIdentifier(), field.getType(), field.getValue());
				} else {
					Application.getInstance().insertAccountField (clientIdentifier, 
							field, account.getIdentifier(), fieldPosition++);
				}
			}
		}
	}
	
	
	protected String importGroupIfNotExists(int clientIdentifier, String groupDesc) throws Exception {
		String groupIdentifier = null;
		// Lookup is by exact description, and the first match wins.
		List<GroupData> groups = Application.getInstance().getGroupsByExactDescription(clientIdentifier, groupDesc);
		if (groups == null)
			throw new Exception("Assertion failed: getGroupsByDescription returned null."); //$NON-NLS-1$
		if (groups.size() > 0) {
			//update group description
			GroupData group = groups.get(0);
			Application.getInstance().updateGroupDescription (clientIdentifier, group.getIdentifier(), groupDesc);
			groupIdentifier = group.getIdentifier();
		} else {
			// New groups take the current time in milliseconds, as a decimal string, as their
			// identifier; a group created in the same millisecond as the last one takes the next.
			long ms = Math.max(System.currentTimeMillis(), lastGroupMillis + 1);
			lastGroupMillis = ms;
			groupIdentifier = Long.toString(ms);
			GroupData group = new GroupData();
			group.setDescription(groupDesc);
			group.setIdentifier(groupIdentifier);
			group.setIconName("groupicon_objects_09.png");
			// Only newly created groups are attached, through extra1, to the shared "_imported_"
			// super group. Existing groups keep theirs.
			String sgIdentifier = createImportedSuperGroupIfNeeded(clientIdentifier);
			group.setExtra1(sgIdentifier);
			Application.getInstance().insertGroup(clientIdentifier, group);
		}
		
		return groupIdentifier;
	}
	
	protected String createImportedSuperGroupIfNeeded(int clientIdentifier) throws Exception {
		String sgIdentifier = "_imported_";  //$NON-NLS-1$
		String sgImportedDesc = "Imported";  //$NON-NLS-1$
		
		SuperGroupData sg = Application.getInstance().getSuperGroup (clientIdentifier, sgIdentifier);
		// The super group is created on first need and reused afterwards.
		if(sg == null){
			sg = new SuperGroupData();
			sg.setClientIdentifier(clientIdentifier);
			sg.setDescription(sgImportedDesc);
			sg.setIdentifier(sgIdentifier);
			Application.getInstance().insertSuperGroup(clientIdentifier, sg);
		}
		
		return sgIdentifier;
	}
	
	
	
	protected boolean lineFormatIsValid (String line, String separator) {
		if (line == null)
			return false;
		if (line.length() == 0)
			return false;
		String[] tokens = getSeparatedImportTokens(line, separator);
		if (tokens == null)
			return false;
		if (tokens.length < 2)
			return false;
		for (String s : tokens) {
			if (s != null)
				if (s.length() > Globals.MaxImportFieldSize)
				return false;
		}
		return true;
	}


}
