package com.pelvavik.ibackup.importexport;

import com.pelvavik.ibackup.Format;
import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.InfiniteProgressPanel2;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.datatap.DataTapApp;
import com.pelvavik.ibackup.datatap.DataTapValueFormat;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 
 This class imports user data from a CSV file requested for a DataTap client.
 The class is designed to work in very primitive scenarios. The import 
 works under the assumption that the user will manually select the target
 form, and expects the CSV columns to contain data exactly reproducing
 the existing field layout.
 Any mismatches will block the import.
 */

public class ImportBridgeDataTap extends ImportBridge {   
    
    private DataTapApp app = new DataTapApp();
    
    /** Construct a new import bridge for DataTap. 
    */
    
    protected ImportBridgeDataTap(QuickBackup mainFrameIn, ActionListener progressIn) {

        super(mainFrameIn, Globals.clientIdentifierDataTap, progressIn);        
        app = new DataTapApp();
    }
    
    /** Import the file, or task a template parameter request window. */
    
    protected void importFromFile() {
            
        List<GroupData> groups;
        String importFilePath;         
        ImportParams importParams;
        List<ImportError> errors;
        
        Log.debug("ImportBridgeDataTap.importFromFile()...");

        // Check arguments and class state.                                      
        try {
        
            if (mainFrame == null) {
                throw new Exception("Member ImportBridge.mainFrame is null.");
            }
            
            if (clientIdentifier != Globals.clientIdentifierDataTap) {
                throw new Exception("Wrong client identifier, import aborted.");
            }
            
            // Fetch forms.
            
            groups = app.getGroupsForImportFormSelection();            
            if (groups != null && groups.size() == 0) {
                
                // Show an empty alert.
                
                UIToolKit.showMessageDialog("No Forms in database", "iBackup contains no DataTap forms, sync\n DataTap to create some and retry.");
            }
            else if (groups != null && groups.size() > 0){
                                    
                // Fetch CVS import file path.
                
                importFilePath = getImportFilePath();
                if (importFilePath != null) {
                    
                    // Fetch import specifics (format, separator, duplicates action etc.) and form.
                    
                    importParams = UIToolKit.showImportParamsDialogForDataTap(mainFrame, groups);
                    if (importParams != null && importParams.getSeparator() != null && importParams.getGroupIdentifier() != null) {

                        // Spawn an activity indicator.

                        startActivityIndicator();
                        
                        // Perform the import.

                        errors = importCsvData(clientIdentifier, importFilePath, importParams);
                        if (errors != null && errors.size() > 0) {
                            
                            UIToolKit.showErrorDialog("Cannot import data, errors found \n in import file. Click Ok to \n save errors report.");

                            // Create an errors report for the import file.
                            
                            createErrorsReport(importFilePath, errors);
                        }                                                 
                    }
                }
            }
        }
        catch(Exception e) {
            
            UIToolKit.showErrorDialog(e.getMessage());
            return;
        }
        finally {
            
            stopActivityIndicator(clientIdentifier);
        }
    }
    
    /** Import data from CSV analysing each line. Collects errors 
     and returns them. 
     */
    
    protected List<ImportError> importCsvData(int clientIdentifier, String fromFilePath, ImportParams importParams) throws Exception {
                    
            List<ImportError> errors = null;
            List<String> lines;
            GroupData group;
            String cleanLine;
            String statusMsg;
            int rowIndex;
            int total;
            
            // Check arguments.            
                
            if (importParams == null) {
                throw new Exception("Argument importParams is not valid.");
            }
                
            if (importParams.getSeparator() == null) {
                throw new Exception("Argument importParams.separator is not valid.");
            }
                
            if (importParams.getSeparator().trim() == null) {
                throw new Exception("Argument importParams.separator is empty.");
            }
                
            if (importParams.getGroupIdentifier() == null) {
                throw new Exception("Argument importParams.groupIdentifier is not valid.");
            }
                            
            if (importParams.getActionOnDuplicates() != ImportParams.MergeDuplicates && importParams.getActionOnDuplicates() != ImportParams.SkipDuplicates) {
                throw new Exception("Argument importParams.action contains undocumented value.");
            }
            
            // In DataTap import works only for groups, not for superGroups.
            // The import form template is fetched and field definitions are stored.
            //
            // The import loop runs a first pass to determine if each line 
            // is a valid record import. If errors are found nothing is
            // imported and the errors are returned in a list, to be
            // reported line by line. A line that fails while it is
            // imported adds its error to the list too.
            
            try {
                                
                // Select the requested group template.
                
                group = app.getGroup(importParams.getGroupIdentifier());
                
                if (fromFilePath != null && group != null) {
                    
                    // Fetch all group master fields.
                    
                    group.setFields(app.getGroupFields(group.getIdentifier()));
                    
                    // Read all import file lines into memory.
                    
                    lines = getAllLines(fromFilePath);
                    if (lines != null) {                                                
                    
                        // Run a first pass to collect error items.
                    
                        errors = runFirstPassValidationOnImportFileContent(lines, importParams, group);
                        if (errors != null && errors.size() == 0) {        
                        
                            // Import each line on the Swing event thread.
                        
                            Log.debug("Import loop starting...");
                        
                            total = lines.size();                        
                            rowIndex = 0;

                            for(String line : lines) {
                            
                                if (line!= null && line.length() >0) {
                                
                                    // Replace double spaces.
                                
                                    cleanLine = Format.removeDoubleSpacesAndNewLines(line); 
                                
                                    // Import the current line.
                                
                                    statusMsg = new StringBuilder("Importing line ")
                                        .append(Integer.toString(rowIndex + 1))
                                        .append(" of ")
                                        .append(Integer.toString(total))
                                        .append("...").toString();  
                                    
                                    String failure = spawnImportLine(clientIdentifier, cleanLine, importParams, statusMsg, group);
                                    if (failure != null) {
                                        errors.add(new ImportError(failure, line));
                                    }
                                }
                                
                                rowIndex++;
                            }
                        
                            Log.debug("Import loop terminating...");
                        }
                    }
                }
            } catch (Exception e) { throw e; }
            
            return errors;            
    }
    
    /** Run a first pass on a set of import file records. This method detects 
     formatting errors and returns a list of items describing each issue.
     */
    
    protected List<ImportError> runFirstPassValidationOnImportFileContent(List<String> lines, ImportParams importParams, GroupData group) throws Exception {
            
        List<ImportError> ret = new ArrayList<ImportError>();
        String error;
        
        if (lines != null && group != null) {
                
            // Validate the record set.

            for(String line : lines) {

                if (line!= null && line.length() >0) {

                    // Check each line prima facie.
                    
                    error = lineFormatIsValid(line, importParams.getSeparator(), group);
                    if (error != null) {
                        ret.add(new ImportError(error, line));
                    }
                }
            }
        }
        
        return ret;
    }
    
    /** Import a single line on the Swing event thread, then update the
     progress indicator with the given status message. Returns the error
     of a line that fails, null when it is imported.
     */
    
    protected String spawnImportLine(int clientIdentifier, String cleanLine, ImportParams importParams, String statusMessage, GroupData group) {
        
        final String[] failure = new String[1];
        try {
            
            EventQueue.invokeAndWait(new Runnable() {
                
                public void run() {
                    
                    try {
                        
                        importLine(clientIdentifier, cleanLine, importParams, group);
                        ((InfiniteProgressPanel2) progress).updateCircle(statusMessage);
                    }
                    catch(Exception e) {
                        
                        Log.error("Error in import bridge while spawning import task on Swing EDT.", e);
                        failure[0] = String.valueOf(e.getMessage());
                    }
                }
            });
        }
        catch(InterruptedException e) {
            
            Log.error("Error during spawn of importer in Swing EDT, errcode #9212738", e);
        }
        catch(InvocationTargetException e) {
            
            Log.error("Error during spawn of importer in Swing EDT, errcode #9212739", e);
        }
        return failure[0];
    }
     
    /** Import the record into a given client account group. This 
     method delegates field import to importAccountFields for new accounts
     and to updateAccountFields for merged duplicates.
     */
    
    protected void importLine(int clientIdentifier, String line, ImportParams importParams, GroupData group) throws Exception {
    
        String[] tokens;
        String uniqueAccountName;
        AccountData account;
        
        if (group == null) {
            throw new Exception("Fetched group is null.");
        }
        
        // Create the object model for the current line.
        
        tokens = getSeparatedImportTokens(line, importParams.getSeparator());
        
        if (tokens != null && tokens.length > 0 && tokens.length <= group.getFields().size()) {
            
            // The account unique name is the first token in the array.           
            // and the data starts from the second position in the array.
            
            uniqueAccountName = tokens[0];
            if (uniqueAccountName != null && uniqueAccountName.trim().length() > 0) {
                
                uniqueAccountName = uniqueAccountName.trim();
                
                // Create or update (according to duplicates rule) the account header.  
            
                account = getMatchingAccount(clientIdentifier, group.getIdentifier(), uniqueAccountName);
                if (account != null) {
                                    
                    // The account exists.
                    // Field values from the import record may have less fields than the master
                    // template but never more.

                    if (ImportParams.MergeDuplicates == importParams.getActionOnDuplicates()) {

                        // Update the account from the current form.

                        account.refreshFromTemplate(group);
                                                                
                        // Replace the account fields with the imported values.
                        
                        updateAccountFields(clientIdentifier, account, tokens, group);
                    }
                } 
                else {
                
                    // The account doesn't exist, create it from the group template
                    // and fill its fields with the values in the import record.
                    
                    account = AccountData.createAccountFromGroupTemplate(group, uniqueAccountName);                    
                    
                    // Insert header and fields.
                    
                    account.setIdentifier(Application.getInstance().insertAccount(clientIdentifier, account));
                    importAccountFields(clientIdentifier, account, tokens, group);                                    
            }    
        }      
      }
    }
    
    /** Create or update all the account fields according to the data coming
     from the tokens and a template object definition
     */
    
    protected void updateAccountFields(int clientIdentifier, AccountData account, String[] tokens, GroupData group) throws Exception {
        
        int fieldPosition;
        int fieldFormat;
        AccountField field;
        String fieldValue;
        String internalValue;
        
        if (account != null && account.getFields() != null && tokens != null && group != null && group.getFields() != null) {
            
            // Works only if the structure of the account fields size is one
            // place less in size than the group master fields.
                        
            if (account.getFields().size() == group.getFields().size() - 1) {  
                    
                if (account.getIdentifier() > 0 && tokens.length <= group.getFields().size()) {

                    fieldPosition = 0;
                    for(int i=0; i<account.getFields().size(); i++) {

                        field = account.getFields().get(i);
                        if (field != null) {                            

                            // Reverse format the value to a normalized string.
                            
                            if (i + 1 < tokens.length) {
                                
                                fieldValue = tokens[i + 1];
                                if (fieldValue != null && fieldValue.trim().length() > 0) {
                                    fieldValue = fieldValue.trim();
                                }
                                
                                if (field.getExtra1() != null) {
                                    
                                    fieldFormat = Integer.parseInt(field.getExtra1());
                                    internalValue = renderInternalFieldFormat(fieldFormat, fieldValue);
                                    field.setValue(internalValue);
                                }
                            }
                                                        
                            // Delete and replace the field.
                            
                            Application.getInstance().deleteAccountField(clientIdentifier, account.getIdentifier(), field.getType());
                            Application.getInstance().insertAccountField(clientIdentifier, field, account.getIdentifier(), fieldPosition++);
                        }
                    }
                }
                else {
                   
                    throw new Exception("Record structure does not match the form template format, please resync. (errcode #71428).");                    
                }
            }
        }
    }
    
    /** Create all the fields in the current element accordingly to the data
     coming from the tokens. 
     */
    
    protected void importAccountFields(int clientIdentifier, AccountData account, String[] tokens, GroupData group) throws Exception {
        
        int fieldPosition;
        int fieldFormat;
        AccountField field;
        String fieldValue;
        String internalValue;
                    
        // Works only if the structure of the account fields size is one
        // place less in size than the group master fields.
        
        try {

            if (account != null && account.getFields() != null && tokens != null && group != null && group.getFields() != null) {
                if (account.getFields().size() == group.getFields().size() - 1) {  
                        
                    if (account.getIdentifier() > 0 && tokens.length <= group.getFields().size()) {

                        fieldPosition = 0;
                        
                        // Create the field for each type.

                        for(int i=0; i<account.getFields().size(); i++) {

                            field = account.getFields().get(i);
                            if (field != null) {                            

                                // Reverse format the value to a normalized string.

                                if (i + 1 < tokens.length) {

                                    fieldValue = tokens[i + 1];
                                    if (fieldValue != null && fieldValue.trim().length() > 0) {
                                        fieldValue = fieldValue.trim();
                                    }

                                    if (field.getExtra1() != null) {

                                        fieldFormat = Integer.parseInt(field.getExtra1());
                                        internalValue = renderInternalFieldFormat(fieldFormat, fieldValue);
                                        field.setValue(internalValue);
                                    }
                                }

                                // Insert the field.

                                Application.getInstance().insertAccountField(clientIdentifier, field, account.getIdentifier(), fieldPosition++);
                            }
                        }
                    }
                    else {
                       
                        throw new Exception("Record structure does not match the form template format, please resync. (errcode #71428).");                    
                    }
                }
            }

        } catch(Exception ex) {

            Log.error("Error while importing datatap line.", ex);
            throw new Exception("Invalid line or field format. " + ex.getMessage());                        
        }
    }
                
    /** Takes a string token from the import file and formats it to the
     internal representation. Raises an exception in case of incompatible
     format.
     */
    
    protected String renderInternalFieldFormat(int fieldFormat, String value) throws Exception {

        String ret = null;

        if (value != null) {
            
            if (DataTapApp.FieldFormatText == fieldFormat) {

                ret = renderInternalTextFieldValue(value);
            }
            else  if (DataTapApp.FieldFormatNumber == fieldFormat) {

                ret = renderInternalNumberFieldValue(value);
            }
            else  if (DataTapApp.FieldFormatDate == fieldFormat) {

                ret = renderInternalDateFieldValue(value);
            }
            else  if (DataTapApp.FieldFormatDateTime == fieldFormat) {

                ret = renderInternalDateTimeFieldValue(value);
            }
            else  if (DataTapApp.FieldFormatBoolean == fieldFormat) {

                ret = renderInternalBooleanFieldValue(value);
            }
            else  if (DataTapApp.FieldFormatMemo == fieldFormat) {

                ret = renderInternalMemoFieldValue(value);
            }
            else  if (DataTapApp.FieldFormatCurrency == fieldFormat) {

                throw new Exception("Unsupported field format (currency).");
            }
            else  if (DataTapApp.FieldFormatImage == fieldFormat) {

                throw new Exception("Unsupported field format (image).");
            }
            else {
                
                throw new Exception("Unsupported field format (" + fieldFormat + ").");
            }
        }

        // Return.
        
        return ret;
    }
    
    // Chooser methods.
    
    private String renderInternalMemoFieldValue(String value) {

        String ret = null;

        if (value != null) {
            
            // Assume size in characters.
            
            if (value.length() > Globals.MaxDataTapFieldMemoValueSize) {
                
                ret = value.substring(0, Globals.MaxDataTapFieldMemoValueSize);
            }
            else {
                
                ret = value;
            }           
        }
        
        return ret;
    }

    private String renderInternalBooleanFieldValue(String value) {
        
        String ret = DataTapApp.FalseFieldValue;
        
        if (value.equals(DataTapApp.TrueFieldValue)) {
            
            ret = value;
        }
        
        return ret;
    }

    private String renderInternalDateFieldValue(String value) throws Exception {

        String ret = null;

        try {
            // Expects an 8 character date; the stored value gets a 0000 time appended.
        
            if (value != null) {
            
                String trimmedValue = value.trim();
                if (8 == trimmedValue.length()) {
                                
                    // Try to parse and format.
                    
                    int y = Integer.parseInt(trimmedValue.substring(0, 4));
                    int m = Integer.parseInt(trimmedValue.substring(4, 6));
                    int d = Integer.parseInt(trimmedValue.substring(6, 8));
                    Date date = DataTapValueFormat.toDate(y, m, d, 0, 0);

                    if (date != null) {

                        // Set value to the formatted date at 0000.
                        
                        ret = trimmedValue + "0000";
                    }
                }                
            }
        }
        catch(Exception ex) {
            
            throw new Exception("Could not convert " + value + " into date.");
        }

        return ret;
    }
    
    private String renderInternalDateTimeFieldValue(String value) throws Exception {

        String ret = null;

        try {
            
            // Datetime case.        
        
            if (value != null) {
            
                String trimmedValue = value.trim();
                if (12 <= trimmedValue.length()) {
                                
                    // Try to parse and format.
                    
                    int y = Integer.parseInt(trimmedValue.substring(0, 4));
                    int m = Integer.parseInt(trimmedValue.substring(4, 6));
                    int d = Integer.parseInt(trimmedValue.substring(6, 8));
                    int H = Integer.parseInt(trimmedValue.substring(8, 10));
                    int M = Integer.parseInt(trimmedValue.substring(10, 12));
                    Date date = DataTapValueFormat.toDate(y, m, d, H, M);

                    if (date != null) {
                    
                        ret = trimmedValue;
                    }
                }
            }
        }
        catch(Exception ex) {
            
            throw new Exception("Could not convert " + value + " into date time.");
        }

        return ret;
    }
        
    private String renderInternalNumberFieldValue(String value) throws Exception {

        String ret = null;
        Double doubleValue;
        String trimmedValue;
        
        try {
        
            if (value != null) {
            
                trimmedValue = value.trim();
                
                if (trimmedValue.contains(",")) {
                    
                    trimmedValue = trimmedValue.replaceAll(",", ".");
                }
                                
                // Try to parse the number.
                
                doubleValue = Double.parseDouble(trimmedValue);
                if (doubleValue != null) {

                    // Set value.

                    ret = trimmedValue;
                }              
            }
        }
        catch(NumberFormatException nfex) {
            
            Log.error("Could not convert value " + value + " into number.", nfex);
        } catch(Exception ex) {
            
            Log.error("Could not convert value " + value + " into number.", ex);
        }

        return ret;
    }

    private String renderInternalTextFieldValue(String value) {

        String ret = null;

        if (value != null) {
            
            // Assume size in characters.
            
            if (value.length() > Globals.MaxDataTapFieldValueSize) {
                
                ret = value.substring(0, Globals.MaxDataTapFieldValueSize);
            }
            else {
                
                ret = value;
            }
        }

        return ret;
    }

    /** Create the "Imported" super group record if it does not exist yet.*/
    
    protected String createImportedSuperGroupIfNeeded(int clientIdentifier) throws Exception {
        
        String sgIdentifier = "_imported_";
        String sgImportedDesc = "Imported";
        SuperGroupData sg;
        
        // Get the currentSG.

        sg = Application.getInstance().getSuperGroup(clientIdentifier, sgIdentifier);
        if (sg == null) {
            
            sg = new SuperGroupData();
            sg.setClientIdentifier(clientIdentifier);
            sg.setDescription(sgImportedDesc);
            sg.setIdentifier(sgIdentifier);
            
            Application.getInstance().insertSuperGroup(clientIdentifier, sg);
        }
            
        return sgIdentifier;
    }
        
    /** Checks that the line fields count does not exceed the group fields
     count, and that field values are compatible with the respective group
     field structure. If the returned string is null everything is fine,
     else the string describes the first error found.
     */
    
    protected String lineFormatIsValid(String line, String separator, GroupData group) throws Exception {

        String[] tokens;
        String ret = null;
        String error;
        String value;
        GroupField groupField;
        int format;
        
        // Check arguments.
        
        if (group == null) {
            throw new Exception("Invalid argument group.");
        }
        
        if (group == null) {
            
            ret = "Form not found or empty.";
        }
        else {

            if (line == null) {
                
                ret = "Empty line.";
            }
            else {
                if (line.length() == 0) {
                    
                    ret = "Empty line.";
                }
                else {
        
                    // Create the object model for the current line.

                    tokens = getSeparatedImportTokens(line, separator);
                    if (tokens == null) {
                
                        ret = "Line contains no fields or separator.";
                    }
                    else {
            
                        // Check if field count matches the expectations.

                        if (group.getFields() != null) {
                            
                            if (group.getFields().size() == 0) {
                                
                                ret = "Form " + group.getDescription() + " appears to have no fields, import cancelled.";
                            }
                            else {
                                
                                if (tokens.length > group.getFields().size()) {

                                    ret = "Fields count does not match the number of fields in form " + group.getDescription() + ".";                    
                                }
                                else {
                                    
                                    // Check each value for compatibility witth field format.
                                    
                                    for(int i=0; i<tokens.length; i++) {
                                        
                                        value = tokens[i];
                                        if (value != null) {
                                        
                                            if (value.length() > Globals.MaxImportFieldSize) {
                                            
                                                return "Line contains field exceeding max allows length of " + Integer.toString(Globals.MaxImportFieldSize) + " characters.";
                                            }
                                            else {
                                                
                                                // Check if the value is compatible with the requested format.
                                                
                                                groupField = group.getFields().get(i);
                                                if (groupField != null) {
                                                    
                                                    format = 0;
                                                    if (groupField.getExtra1() != null) {
                                                    
                                                        format = Integer.parseInt(groupField.getExtra1());
                                                    }
                                                    
                                                    error = valueFormatIsValid(clientIdentifier, format, value);
                                                    if (error != null) {
                                                        
                                                        return error;
                                                    }
                                                }                                                
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    
        // Return.
    
        return ret;
    }
    
    /** Check the value for compatibility with a given format. */
    
    protected String valueFormatIsValid(int clientIdentifier, int fieldFormat, String value) {

        String ret = null;
        String desc;
        
        try {

            if (value != null) {
            
                String trimmedValue = value.trim();
                if (trimmedValue != null && trimmedValue.length() > 0) {
                                        
                    // Get the internal representation.
                
                    String internalValue = renderInternalFieldFormat(fieldFormat, value);                    
                    if (internalValue == null) {

                        throw new Exception("Filed format mismatch.");
                    }                    
                }                           
            }
        } 
        catch(Exception ex) {
            
            desc = "";
            if (DataTapApp.FieldFormatText == fieldFormat) {
                desc = "text";
            }
            else  if (DataTapApp.FieldFormatNumber == fieldFormat) {
                desc = "number";
            }
            else  if (DataTapApp.FieldFormatDate == fieldFormat) {
                desc = "date";
            }
            else  if (DataTapApp.FieldFormatDateTime == fieldFormat) {

                desc = "datetime";
            }
            else  if (DataTapApp.FieldFormatBoolean == fieldFormat) {

                desc = "yes/no";
            }
            else  if (DataTapApp.FieldFormatMemo == fieldFormat) {

                desc = "memo";
            }
            else  if (DataTapApp.FieldFormatCurrency == fieldFormat) {

                desc = "currency";
            }
            else  if (DataTapApp.FieldFormatImage == fieldFormat) {

                desc = "image";                
            }
                    
            ret = "Could not convert value " + value + " into " + desc + " format.";
        }
        
        return ret;
    }        
}
