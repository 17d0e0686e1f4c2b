/*
 * Static text helpers: percent-encoding done by chained regex replacements, whitespace collapsing,
 * a record-count status message and capture of a stack trace into a string.
 */
package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Application;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Format {

	public Format() {
	}

	public static String urlEncode(String s)
	{
		if (s==null) return null;

		String r = new String(s);
		
		// Each pattern is a regex, so reserved characters are backslash-escaped; "a b&c" becomes
		// "a%20b%26c".
		r = r.replaceAll("\\&","%26");
		r = r.replaceAll("\\+","%2B");
		r = r.replaceAll("\\,","%2C");
		r = r.replaceAll("\\/","%2F");
		r = r.replaceAll("\\:","%3A");
		r = r.replaceAll("\\;","%3B");
		r = r.replaceAll("\\=","%3D");
		r = r.replaceAll("\\?","%3F");
		r = r.replaceAll("\\@","%40");
		// Tabs go first because the following \s pattern also matches tabs; with the order swapped
		// a tab would become %20.
		r = r.replaceAll("\\t","%09");
		r = r.replaceAll("\\s","%20");
		r = r.replaceAll("\\#","%23");
		r = r.replaceAll("\\<","%3C");
		r = r.replaceAll("\\>","%3E");
		r = r.replaceAll("\\\"","%22");
		r = r.replaceAll("\\\n","%0A");			

		return r;
	}
	
	public static String removeDoubleSpacesAndNewLines(String s) {

		String ret = null;
		// Runs of two or more whitespace characters, and each single newline or carriage return,
		// become one space: "a \r\nb" gives "a b".
		if (s != null)
			ret = s.replaceAll("\\s\\s+|\\n|\\r", " ");
		
		return ret;
	}
	
	/**
	 * For example, 1 gives "1 record in " and 5 gives "5 records in ", as does 0. The group
	 * description follows, or the client name when the description is null or empty.
	 */
	public static String statusBarMessageRecordCount(int clientIdentifier, String groupDescription, int count) throws Exception {
		
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toString(count));
		
		if (count == 1)
			sb.append(" record in ");
		else
			sb.append(" records in ");
		
		if (groupDescription != null && groupDescription.length() > 0)
			sb.append(groupDescription);
		else
			sb.append(Application.getClientNameFromIdentifier(clientIdentifier));
		
		return sb.toString();
	}

	public static String getStackTrace(Throwable t) {

		String ret = null;
		if (t != null) {

			// printStackTrace writes into the in-memory StringWriter through an auto-flushing
			// PrintWriter; a null throwable returns null.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);		
			t.printStackTrace(pw);
			pw.flush();
			sw.flush();
			ret = sw.toString();
		}
		
		return ret;
	}
}
