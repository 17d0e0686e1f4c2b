package com.pelvavik.ibackup.importexport;

/**
 * What an export has to report to the user; a null description means nothing to warn about.
 */
public class ExportReports {

	protected String description = null;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
