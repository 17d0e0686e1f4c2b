package com.pelvavik.ibackup.RecordPanel;

import java.util.Hashtable;

import javax.swing.table.TableCellEditor;

// Holds the cell editor of each table row that has one.
public class RowEditorModel
{
	protected Hashtable<Integer, TableCellEditor> editors = new Hashtable<Integer, TableCellEditor>();

	public RowEditorModel()
	{
	}

	public void addEditorForRow(int row, TableCellEditor editor)
	{
		editors.put(row, editor);
	}

	// Null when the row has no editor of its own.
	public TableCellEditor getEditor(int row)
	{
		return editors.get(row);
	}
}
