/*
 * Transfer handler that offers only copying and exports the text the session currently holds as
 * clipboard data, whatever the source component.
 */
package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Session;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class FieldContentTransferHandler extends TransferHandler {

	@Override
	public int getSourceActions(JComponent c)
	{
		return COPY;
	}
	
	@Override
	protected Transferable createTransferable(JComponent c)
	{
		return new StringSelection(Session.getInstance().getClipboardData());
	}

	/**
	 * Nothing is cleaned up after an export.
	 */
	@Override
	protected void exportDone(JComponent c, Transferable t, int action)
	{
	}
}
