/*
 * Renders an accounts-client field as its stored value, unchanged.
 */
package com.pelvavik.ibackup.RecordPanel;

import com.pelvavik.ibackup.entities.AccountField;

// Concrete class
public class FieldRendererAccounts extends FieldRenderer 
{
	
	// Create a renderer instance
	public FieldRendererAccounts() 
	{
	}
	
	@Override
	public String renderFieldValue(AccountField field) throws Exception 
	{
		String ret = null;
		// A null field yields null rather than throwing.
		if (field != null)
		{
			ret = field.getValue(); 
		}
		
		return ret;
	}

}
