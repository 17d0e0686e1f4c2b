package com.pelvavik.ibackup.importexport;

/**
 * A line of an import file that failed validation, with the reason.
 */
public class ImportError {

	protected String desc;
	protected String line;

	public ImportError(String desc, String line) {
		this.desc = desc;
		this.line = line;
	}

	public String getDesc() {
		return desc;
	}

	public String getLine() {
		return line;
	}
}
