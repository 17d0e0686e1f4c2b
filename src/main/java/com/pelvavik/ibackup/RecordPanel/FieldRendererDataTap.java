package com.pelvavik.ibackup.RecordPanel;

import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.datatap.DataTapApp;
import com.pelvavik.ibackup.entities.AccountField;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

// Concrete class
public class FieldRendererDataTap extends FieldRenderer 
{
	
	// Create a renderer instance
	public FieldRendererDataTap() 
	{
	}
	
	@Override
	public String renderFieldValue(AccountField field) throws Exception 
	{
		String ret = null;
		// A null field, value or format code gives null.
		if (field != null && field.getValue() != null && field.getExtra1() != null)
		{
			// extra1 holds the format code as a number string; a non-numeric code throws out of
			// this method.
			int format = Integer.parseInt(field.getExtra1());
			// A format code not listed here gives null; currency and image throw.
			if (format == DataTapApp.FieldFormatBoolean)
				ret = renderBooleanFieldValue(field.getValue()); 
			else if (format == DataTapApp.FieldFormatDate)
				ret = renderDateFieldValue(field.getValue());
			else if (format == DataTapApp.FieldFormatDateTime)
				ret = renderDateTimeFieldValue(field.getValue());
			else if (format == DataTapApp.FieldFormatMemo)
				ret = renderMemoFieldValue(field.getValue());
			else if (format == DataTapApp.FieldFormatNumber)
				ret = renderNumberFieldValue(field.getValue());
			else if (format == DataTapApp.FieldFormatText)
				ret = renderTextFieldValue(field.getValue());
			else if (format == DataTapApp.FieldFormatCurrency)
				throw new Exception("Unsupported field format detected, errcode #172628.");
			else if (format == DataTapApp.FieldFormatImage)
				throw new Exception("Unsupported field format detected, errcode #172629.");
		}
		
		return ret;
	}

	// Render a field having format "Text" in the DB.
	private String renderTextFieldValue(String value)
	{
		return value;
	}
	
	// Render a field having format "Number" in the DB.
	private String renderNumberFieldValue(String value)
	{
		String ret = null;
		try
		{
			if (value != null)
			{
				String trimmedValue = value.trim();
				if (trimmedValue.length() > 0)
				{
					if (trimmedValue.contains(","))
					{
						// A comma is taken as the decimal mark: "3,5" becomes "3.5", and "1,000"
						// becomes "1.000".
						trimmedValue = trimmedValue.replaceAll(",", ".");
					}
					// Try to convert in order to check the value is valid.
					Double doubleValue = Double.parseDouble(trimmedValue);
					if (doubleValue != null)
					{
						// The normalised text is returned, not the parsed number, so "3,50" is
						// shown as "3.50".
						ret = trimmedValue;
					}				
				}
			}
		}
		catch (Exception ex)
		{
			// A value that does not parse gives null.
			Log.error("Could  not render number from internal format, possible database mismatch, will return NULL.", ex);
			ret = null;
		}
		
		return ret;
	}
	
	// Render a field having format "Memo" in the DB.
	private String renderMemoFieldValue(String value)
	{
		return value;
	}
	
	// Render a field having format "DateTime" in the DB.
	private String renderDateTimeFieldValue(String value)
	{
		String ret = null;
		try
		{
			if (value != null)
			{				
				// Only the 12-character form yyyyMMddHHmm is rendered; an empty value gives null
				// silently, any other length gives null and is logged.
				if (value.length() == 12)
				{
					DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
					Date date = df.parse(value); // Note the date is in the system timezone.
					// The 24 hours format is used, the 12 hours format would show 00:05 as 12:05.
					DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					ret = format.format(date);
				}
				else if (value.length() > 0)
				{
					Log.debug("Could not render value (" + value + ") from a datetime field.");
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not render value (" + value + ") from a datetime field.", ex);
		}
		
		return ret;
	}
	
	// Render a field having format "Date" in the DB.
	private String renderDateFieldValue(String value)
	{
		String ret = null;
		try
		{
			if (value != null)
			{
				if (value.length() == 12)
				{
					// Only the date part of the value is handled here.
					String dateFragment = value.substring(0, 8);
					DateFormat df = new SimpleDateFormat("yyyyMMdd");
					Date date = df.parse(dateFragment); // Note the date is in the system timezone.
					DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
					ret = format.format(date);				
				}
				else if (value.length() > 0)
				{
					Log.debug("Could not render  value (" + value + ") from a date field.");
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not render value (" + value + ") from a date field.", ex);
		}
		
		return ret;
	}

	// Render a field having format "Boolean" in the DB.
	private String renderBooleanFieldValue(String value)
	{
		String ret = null;
		if (value != null)
		{
			// Any value other than TrueFieldValue, including an empty one, renders as "No".
			if (value.equalsIgnoreCase(DataTapApp.TrueFieldValue))
				ret = "Yes";
			else
				ret = "No";
		}
		
		return ret;
	}
}
