/*
 * Maps a client identifier to the renderer that turns an account field into display text; callers
 * get one from the factory, then call renderFieldValue.
 */
package com.pelvavik.ibackup.RecordPanel;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.entities.AccountField;

// Abstract class to render the string values. 
public abstract class FieldRenderer 
{		
	// Factory method
	public static FieldRenderer createFieldRenderer(int clientIdentifier) throws Exception 
	{
		FieldRenderer ret = null;
		// Unknown identifiers throw, so the factory never returns null.
		if (Globals.clientIdentifierDataTap == clientIdentifier)
			ret = new FieldRendererDataTap();
		else if (Globals.clientIdentifierAccounts == clientIdentifier)
			ret = new FieldRendererAccounts();
		else throw new Exception("Invalid client identifier intercepted in FieldRenderer, errcode #1720."); 
			
		return ret;
	}
	
	public abstract String renderFieldValue(AccountField field) throws Exception; 
	
}
