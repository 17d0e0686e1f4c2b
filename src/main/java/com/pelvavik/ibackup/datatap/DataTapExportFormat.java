/*
 * Renders a stored account field value as export text, choosing how to render it from the numeric
 * format code kept as a string in the field's extra1. renderAccountFieldValue reads that code
 * through getAccountFieldFormat, trims the value and hands it to one renderer per format. Most
 * renderers return a copy of the value, the date renderer keeps a fixed-length prefix, and
 * currency, image and unknown codes end in an exception.
 */
package com.pelvavik.ibackup.datatap;

import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.entities.AccountField;

public class DataTapExportFormat {

	public DataTapExportFormat() {
	}
	
	/**
	 * Formats the account field value to a text representation.
	 * 
	 * @param field
	 * @return
	 * @throws Exception
	 */
	public String renderAccountFieldValue(AccountField field) throws Exception {
		
		String ret = "";
		
		// A null field, value or extra1 gives an empty string. Checking this first means
		// getAccountFieldFormat is never reached with a missing extra1, which would make it throw.
		if (field == null || field.getValue() == null || field.getExtra1() == null) {
			
		} else {
			
			int format = getAccountFieldFormat(field);
			
			if (DataTapApp.FieldFormatText == format) {
				ret = renderTextFormat(field.getValue().trim());
			} else if (DataTapApp.FieldFormatNumber == format) {
				ret = renderNumberFormat(field.getValue().trim());
			} else if (DataTapApp.FieldFormatDate == format) {
				ret = renderDateFormat(field.getValue().trim());
			} else if (DataTapApp.FieldFormatDateTime == format) {
				ret = renderDateTimeFormat(field.getValue().trim());
			} else if (DataTapApp.FieldFormatBoolean == format) {
				ret = renderBooleanFormat(field.getValue().trim());
			} else if (DataTapApp.FieldFormatMemo == format) {
				ret = renderMemoFormat(field.getValue().trim());
			} else if (DataTapApp.FieldFormatCurrency == format) {
				// Currency (6) and image (7) codes are refused with an exception rather than
				// rendered as text.
				throw new Exception ("Unsupported field format (currency).");
			} else if (DataTapApp.FieldFormatImage == format) {
				throw new Exception ("Unsupported field format (image).");
			} else {
				throw new Exception("Unsupported field format (" + Integer.toString(format) + ").");
			}
			
		}
		
		return ret;
		
		
	}
	
	private String renderMemoFormat(String value) {
		return value != null ? new String(value) : new String();
	}

	private String renderBooleanFormat(String value) {
		return value != null ? new String(value) : new String();
	}

	/**
	 * Keeps the first eight characters of the value; shorter values render empty.
	 *
	 * @param value
	 * @return
	 */
	private String renderDateFormat(String value) {
		
		String ret = new String();
		
		if (value == null) {
		} else if (value.length() < 8) {
		} else {
			// A 12-character value keeps characters 0 to 7, while a 7-character value falls into
			// the empty branch above and renders as an empty string.
			ret = value.substring(0, 8);
		}
		
		return ret;
	}

	private String renderDateTimeFormat(String value) {
		return value != null ? new String(value) : new String();
	}

	private String renderNumberFormat(String value) {
		return value != null ? new String(value) : new String();
	}

	private String renderTextFormat(String value) {
		return value != null ? new String(value) : new String();
	}
	
	/**
	 * Gets the field format.
	 * 
	 * @param field
	 * @return
	 * @throws Exception
	 */
	public int getAccountFieldFormat(AccountField field) throws Exception  {
		
		// A null field skips the parse and returns 0, which is the text format code.
		int ret = 0;
		
		try {
		
			if (field != null) {
				if (field.getExtra1() == null) {
					throw new Exception("Missing format in extra1.");
				}
				// Non-numeric text such as "abc" makes parseInt throw NumberFormatException, which
				// is caught below.
				ret = Integer.parseInt(field.getExtra1());
			}
			
		} catch (Exception ex) {
			Log.error("Possible database corruption, field format not set.", ex);
			// Both failure kinds, a missing extra1 and unparsable text, are logged with their
			// cause and replaced by this one generic exception, so callers never see the original
			// exception type.
			throw new Exception("Detected possible data corruption, some fields have no valid format (errcode #61123).");
		}
		
		return ret;
		
	}

}
