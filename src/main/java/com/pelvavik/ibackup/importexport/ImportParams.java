package com.pelvavik.ibackup.importexport;

/** 
 Class ImportParams provides the necessary encapsulation to transfer
 several import specific parameters (separator, duplicates action and
 target object) to the importer.
 */

public class ImportParams {
    
    // Static constants.
    
    public static int MergeDuplicates = 0;
    public static int SkipDuplicates = 1;
    
    // Members.
    
    protected String separator = null;    
    protected int actionOnDuplicates = SkipDuplicates;
    
    // This can be a group identifier (DataTap), a supergroup 
    // identifier or simply unused if the client requires no object
    // identifiers.
    
    protected String groupIdentifier;
    
    // Getters/setters.
    
    public String getSeparator() {
     
        return separator;
    }
    
    public void setSeparator(String separator) {
        
        this.separator = separator;
    }
    
    public int getActionOnDuplicates() {
        
        return actionOnDuplicates;
    }
    
    public void setActionOnDuplicates(int actionOnDuplicates) {
        
        this.actionOnDuplicates = actionOnDuplicates;
    }

    public String getGroupIdentifier() {
        return groupIdentifier;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }

}
