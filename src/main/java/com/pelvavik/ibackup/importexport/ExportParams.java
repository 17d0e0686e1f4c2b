/*
 * Holds the export choices: the separator string and which scope to export. The three predicate
 * methods each compare exportWhat with one constant. A fresh instance exports all records with a
 * null separator, and an exportWhat outside 0 to 2 makes all three predicates false.
 */
package com.pelvavik.ibackup.importexport;

public class ExportParams {
	
	public static int EXPORT_ALL_RECORDS = 0;
	public static int EXPORT_SELECTED_GROUP = 1;
	public static int EXPORT_SELECTED_RECORD = 2;

	
	public String separator = null;
	public int exportWhat = EXPORT_ALL_RECORDS;
	
	public String getSeparator() {
		return separator;
	}
	public void setSeparator(String separator) {
		this.separator = separator;
	}
	public int getExportWhat() {
		return exportWhat;
	}
	public void setExportWhat(int exportWhat) {
		this.exportWhat = exportWhat;
	}
	
	public boolean userWantsToExportAllRecords(){
		if (EXPORT_ALL_RECORDS==exportWhat)
			return true;
		else
			return false;
	}
	
	public boolean userWantsToExportSelectedGroup(){
		if (EXPORT_SELECTED_GROUP==exportWhat)
			return true;
		else
			return false;
	}
	
	public boolean userWantsToExportSelectedRecord(){
		if (EXPORT_SELECTED_RECORD==exportWhat)
			return true;
		else
			return false;
	}
	
	
	
}//ExportParams
