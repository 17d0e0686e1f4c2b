/*
 * Table whose cell editor can be chosen per row: getCellEditor asks the optional row editor model
 * first and uses the superclass editor when the model is absent or has no editor for that row. The
 * model can be replaced at any time through setRowEditorModel.
 */
package com.pelvavik.ibackup.RecordPanel;

import com.pelvavik.uikit.ZebraJTable;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

// Subclass of ZebraJTable in order to support row editors. 
public class FieldsTable extends ZebraJTable
{
	// Provides the editor for each row, if any. 
	protected RowEditorModel rowEditorModel;
	
	//	 ---------- Constructors ----------
	public FieldsTable()
	{
		rowEditorModel = null;
	}
	
	public FieldsTable(String platform, TableModel tm)
	{
		super(platform, tm);
		rowEditorModel = null;
	}
	
	public FieldsTable(String platform, TableModel tm, TableColumnModel cm)
	{
		super(platform, tm, cm);
		rowEditorModel = null;
	}

	public FieldsTable(String platform, TableModel tm, TableColumnModel cm,
	    ListSelectionModel sm)
	{
		super(platform, tm, cm, sm);
		rowEditorModel = null;
	}

	public FieldsTable(String platform, int rows, int cols)
	{
		super(platform, rows, cols);
		rowEditorModel = null;
	}

	public FieldsTable(String platform, Vector rowData, Vector columnNames)
	{
		super(platform, rowData, columnNames);
		rowEditorModel = null;
	}

	public FieldsTable(String platform, final Object[][] rowData, final Object[] colNames)
	{
		super(platform, rowData, colNames);
		rowEditorModel = null;
	}
	
	/**
	 * Unlike the other constructors, this passes null column and selection models to the
	 * superclass and installs the given row editor model directly.
	 */
	public FieldsTable(String platform, TableModel tm, RowEditorModel rm)
	{
		super(platform, tm, null, null);
		rowEditorModel = rm;
	}
	
	/**
	 * Passing null sends every row back to the superclass editor.
	 */
	public void setRowEditorModel(RowEditorModel rm)
	{
		rowEditorModel = rm;
	}
	
	public RowEditorModel getRowEditorModel()
	{
		return rowEditorModel;
	}
	
	// Uses the row editor when available, otherwise the default editor.
	@Override 
	public TableCellEditor getCellEditor(int row, int col)
	{
		TableCellEditor tmpEditor = null;
		if (rowEditorModel != null)
		{
			tmpEditor = rowEditorModel.getEditor(row);
		}
		// A model that returns null for a row also falls back, so it need only cover rows that
		// want a special editor.
		if (tmpEditor != null)
		{
			return tmpEditor; 
		}
		return super.getCellEditor(row, col);
	}

}
