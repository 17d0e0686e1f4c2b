package com.pelvavik.ibackup.datatap;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.UIToolKit;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The class <code>DataTapValueFormat</code> provide a set of "convenience"
 * functions to translate a field value, from the external representation
 * (value shown within the user interface) to the internal representation
 * (value stored within the database), using the appropriate format
 * related to the field owning the field value.<br />
 * In particular, within the database:
 * <ul>
 * <li><code>FieldFormatText</code>: truncated to the maximum field value size.</li>
 * <li><code>FieldFormatNumber</code>: the number is stored as a string.</li>
 * <li><code>FieldFormatDate</code>: the date is stored using the format yyyyMMdd0000.</li>
 * <li><code>FieldFormatDateTime</code>: the datetime value is stored using the format yyyyMMddHHmm.</li>
 * <li><code>FieldFormatBoolean</code>: the value is stored as either the true or the false field value.</li>
 * <li><code>FieldFormatMemo</code>: truncated to the maximum memo value size.</li>
 * <li><code>FieldFormatCurrency</code>: no implementation at the moment.</li>
 * <li><code>FieldFormatImage</code>: no implementation at the moment.</li>
 * </ul>
 */
public class DataTapValueFormat
{
	/**
	 * format is one of the DataTapApp.FieldFormat* constants and selects both the validator and
	 * the converter.
	 */
	public DataTapValueFormat(int format)
	{
		this.format = format;
	}
	
	/**
	 * Text and memo always pass. Currency, image and unknown formats throw rather than return
	 * false. Failed checks show a dialog before returning false.
	 */
	public boolean isValidFormat(String value)
	throws Exception
	{
		boolean ret = false;		
		
		if (DataTapApp.FieldFormatText == format)
			ret = isValidTextFormat(value);
		else if (DataTapApp.FieldFormatNumber == format)
			ret = isValidNumberFormat(value);
		else if (DataTapApp.FieldFormatDate == format)
			ret = isValidDateFormat(value);
		else if (DataTapApp.FieldFormatDateTime == format)
			ret = isValidDateTimeFormat(value);
		else if (DataTapApp.FieldFormatBoolean == format)
			ret = isValidBooleanFormat(value);
		else if (DataTapApp.FieldFormatMemo == format)
			ret = isValidMemoFormat(value);
		else if (DataTapApp.FieldFormatCurrency == format)
			throw new Exception("Unsupported field format (currency).");
		else if (DataTapApp.FieldFormatImage == format)
			throw new Exception("Unsupported field format (image).");
		else throw new Exception("Unsupported field format (" + Integer.toString(format) + ").");

		return ret;
	}
	
	private boolean isValidMemoFormat(String value)
	{
		return true;
	}
	
	private boolean isValidBooleanFormat(String value)
	{
		// Null passes. Otherwise only YES, NO, 0 or 1 are accepted, case-insensitively.
		if ((value != null)
				&& (!value.equalsIgnoreCase("YES"))
				&& (!value.equalsIgnoreCase("NO"))
				&& (!value.equalsIgnoreCase("0")) 
				&& (!value.equalsIgnoreCase("1")))
		{
			UIToolKit.showMessageDialog("Invalid yes/no input", "Could not convert " + value + " into \n a valid yes/no value.");
			return false;
		}	
		else return true;
	}
	
	private boolean isValidDateFormat(String value)
	{
		try
		{
			if (value != null)
			{				
				String trimmedValue = value.trim();
				// Expects dd/mm/yyyy: day at chars 0-1, month 3-4, year 6-9. The separator
				// characters are not checked. Null and blank input pass.
				if (10 == trimmedValue.length())
				{			
					int d = Integer.parseInt(trimmedValue.substring(0, 2));
					int m = Integer.parseInt(trimmedValue.substring(3, 5));
					int y = Integer.parseInt(trimmedValue.substring(6, 10));

					Date date = toDate(y, m, d, 0, 0);

					if(date != null) 
						return true;					
					else return false;
				}
				else if (trimmedValue.length() != 0)
					throw new Exception("Argument value is not a date.");			
			}
			
			return true;
		}
		catch (Exception ex)
		{
			UIToolKit.showMessageDialog("Invalid date input", "Could not convert " + value + " into \n a valid date value, use format dd/mm/yyyy.");
			return false;
		}
	}
	
	private boolean isValidDateTimeFormat(String value)
	{
		try
		{
			if (value != null)
			{
				String trimmedValue = value.trim();
				// Expects dd/mm/yyyy hh:mm, 16 chars. Unlike the date check, null is rejected,
				// while blank input passes.
				if (16 == trimmedValue.length())
				{			
					int d = Integer.parseInt(trimmedValue.substring(0, 2));
					int m = Integer.parseInt(trimmedValue.substring(3, 5));
					int y = Integer.parseInt(trimmedValue.substring(6, 10));
					int hh = Integer.parseInt(trimmedValue.substring(11, 13));
					int mm = Integer.parseInt(trimmedValue.substring(14, 16));

					Date date = toDate(y, m, d, hh, mm);

					if(date != null) 
						return true;					
					else return false;
				}
				else if (trimmedValue.length() != 0)
					throw new Exception("Invalid datetime format for argument value.");			
			}
			else throw new Exception("Invalid datetime format for argument value.");
			
			return true;
		}
		catch (Exception ex)
		{
			UIToolKit.showMessageDialog("Invalid datetime input", "Could not convert " + value + " into \n a valid datetime value, use format dd/mm/yyyy hh:mm.");
			return false;
		}
	}
	
	private boolean isValidNumberFormat(String value)
	{
		try
		{
			if (value != null)
			{				
				String trimmedValue = value.trim();
									
				if (trimmedValue.length() <= 0)
					return true;
				
				// Commas become dots before the leading-zero check, so "0,5" is accepted as "0.5".
				// "007" or "-01" return false without a dialog. replaceAll takes a regex, and ","
				// matches a literal comma.
				if (trimmedValue.contains(","))				
					trimmedValue = trimmedValue.replaceAll(",", ".");
				
				// NOTE: Do not convert strings beginning by 0 (i.e. stubborn leading zero problem)
				if ((trimmedValue.startsWith("0") || trimmedValue.startsWith("-0"))
						&& (!trimmedValue.startsWith("0."))
						&& (!trimmedValue.startsWith("-0.")))
					return false;
				
				Double doubleValue = Double.parseDouble(trimmedValue);
				
				if (doubleValue != null)
					return true;
				else return false;								
			}			
						
			return true;
		}
		catch (Exception ex)
		{
			UIToolKit.showMessageDialog("Invalid number format", "Could not convert " + value + " into \n a valid number.");
			return false;
		}		
	}
	
	private boolean isValidTextFormat(String value)
	{
		return true;
	}
	
	/**
	 * The value's toString() is trimmed before conversion. A null value yields null.
	 */
	public String toInternalRepresentation(Object externalValue)
	throws Exception
	{
		String ret = null;
		if (externalValue != null)
		{
			String rawValue = externalValue.toString();
			
			if (rawValue != null)
			{
				String trimmedValue = rawValue.trim();
				
				ret = renderInternalFieldFormat(format, trimmedValue);
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Returns an internal representation for the string passed as argument
	 * that is suitable for writing into the database.
	 *
	 * @param fieldFormat The format of the field from which the string was
	 * obtained (i.e. text, numeric, date, etc.)
	 * @param value The string to be converted.
	 *
	 * @return The internal representation of the string passed as argument,
	 * or a null value if the argument is null.
	 *
	 * @throws Exception if the format is unsupported or the value cannot be
	 * converted.
	 */
	protected String renderInternalFieldFormat(int fieldFormat, String value)
	throws Exception
	{
		String ret = null;

		if (value != null)
		{
			if (DataTapApp.FieldFormatText == fieldFormat)
			{
				ret = renderInternalTextFieldValue(value);
			}
			else if (DataTapApp.FieldFormatNumber == fieldFormat)
			{
				ret = renderInternalNumberFieldValue(value);
			}
			else if (DataTapApp.FieldFormatDate == fieldFormat)
			{
				ret = renderInternalDateFieldValue(value);
			}
			else if (DataTapApp.FieldFormatDateTime == fieldFormat)
			{
				ret = renderInternalDateTimeFieldValue(value);
			}
			else if (DataTapApp.FieldFormatBoolean == fieldFormat)
			{
				ret = renderInternalBooleanFieldValue(value);
			}
			else if (DataTapApp.FieldFormatMemo == fieldFormat)
			{
				ret = renderInternalMemoFieldValue(value);
			}
			else if (DataTapApp.FieldFormatCurrency == fieldFormat)
			{
				throw new Exception("Unsupported field format (currency).");
			}
			else if (DataTapApp.FieldFormatImage == fieldFormat)
			{
				throw new Exception("Unsupported field format (image).");
			}
			else
			{
				throw new Exception("Unsupported field format (" + fieldFormat + ").");
			}
		}

		return ret;
	}
	
	private String renderInternalMemoFieldValue(String value)
	{
		String ret = null;
		
		if (value != null)
		{
			// Values over the limit are cut to it. With a limit of 10, an 11-char memo keeps 10.
			if (value.length() > Globals.MaxDataTapFieldMemoValueSize)
				ret = value.substring(0, Globals.MaxDataTapFieldMemoValueSize);
			else ret = value;
		}
		
		return ret;
	}

	private String renderInternalBooleanFieldValue(String value)
	{
		// Only "1" (exact) or YES in any case gives TrueFieldValue. Anything else, including
		// blank, gives FalseFieldValue.
		String ret = DataTapApp.FalseFieldValue;

		if (value != null)
		{
			if (value.equals("1") ||
					(value.equalsIgnoreCase("YES")))
				ret = DataTapApp.TrueFieldValue;
		}

		return ret;
	}

	private String renderInternalDateTimeFieldValue(String value)
	throws Exception
	{
		String ret = null;

		try
		{
			if (value != null)
			{
				String trimmedValue = value.trim();
				// Stored as yyyyMMddHHmm from the original digit strings, keeping leading zeros:
				// "02/12/2010 14:30" -> "201012021430". Blank input yields null.
				if (16 == trimmedValue.length())
				{
					String sd = trimmedValue.substring(0, 2);
					String sm = trimmedValue.substring(3, 5);
					String sy = trimmedValue.substring(6, 10);
					
					String shh = trimmedValue.substring(11, 13);
					String smm = trimmedValue.substring(14, 16);

					int d = Integer.parseInt(sd);
					int m = Integer.parseInt(sm);
					int y = Integer.parseInt(sy);
					
					int hh = Integer.parseInt(shh);
					int mm = Integer.parseInt(smm);

					Date date = toDate(y, m, d, hh, mm);

					if(date != null)
						ret = sy + sm + sd + shh + smm;
					else ret = null;
				}
				else if (trimmedValue.length() != 0)
					throw new Exception("Invalid datetime format for argument value.");
			}
		}
		catch (Exception ex)
		{
			throw new Exception("Could not convert " + value + " into \n datetime, please enter a valid datetime value \n with format dd/mm/yyyy hh:mm.");
		}

		return ret;
	}

	private String renderInternalDateFieldValue(String value)
	throws Exception
	{
		String ret = null;

		try
		{
			if (value != null)
			{
				String trimmedValue = value.trim();
				// Stored with a zero time: "02/12/2010" -> "201012020000". Blank input yields
				// null.
				if (10 == trimmedValue.length())
				{
					String sd = trimmedValue.substring(0, 2);
					String sm = trimmedValue.substring(3, 5);
					String sy = trimmedValue.substring(6, 10);

					int d = Integer.parseInt(sd);
					int m = Integer.parseInt(sm);
					int y = Integer.parseInt(sy);

					Date date = toDate(y, m, d, 0, 0);

					if(date != null)
						ret = sy + sm + sd + "0000";
					else ret = null;
				}
				else if (trimmedValue.length() != 0)
					throw new Exception("Argument value is not a date.");
			}
		}
		catch (Exception ex)
		{
			throw new Exception("Could not convert " + value + " into \n date, please enter a valid date \n with format dd/mm/yyyy (es. 02/12/2010).");
		}

		return ret;
	}

	private String renderInternalNumberFieldValue(String value)
	throws Exception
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
						trimmedValue = trimmedValue.replaceAll(",", ".");
					
					Double doubleValue = Double.parseDouble(trimmedValue);
					// The stored text is the comma-replaced input, not the parsed double, so
					// "3,50" is stored as "3.50". Blank input yields null.
					if (doubleValue != null)
						ret = trimmedValue;
				}
			}
		}
		catch (NumberFormatException nfex)
		{
			throw new Exception("Could not convert " + value + " into \n a numeric value, please enter a valid numeric value.");
		}
		catch (Exception ex)
		{
			throw new Exception("Could not convert " + value + " into \n a numeric value, please enter a valid numeric value.");
		}
		
		return ret;
	}

	private String renderInternalTextFieldValue(String value)
	{
		String ret = null;

		if (value != null)
		{
			// Same truncation as memo: the stored text is at most MaxDataTapFieldValueSize long.
			if (value.length() > Globals.MaxDataTapFieldValueSize)
				ret = value.substring(0, Globals.MaxDataTapFieldValueSize);
			else ret = value;
		}

		return ret;
	}
		
	/**
	 * The date of a year, month (1 to 12), day, hour and minute, read strictly: a value out of its
	 * range throws instead of rolling over into the next field, so 45/13/2010 is no date.
	 */
	public static Date toDate(int y, int m, int d, int hh, int mm)
	{
		Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		date.setLenient(false);
		date.clear();
		date.set(y, m - 1, d, hh, mm);
		return date.getTime();
	}

	/**
	 * Public and mutable; changing it after construction changes which validator and converter
	 * run.
	 */
	public int format;
}
