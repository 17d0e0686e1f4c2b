/*
 * Paints table rows in alternating colours. Cells in even rows keep the table background, and odd
 * rows take a stripe colour chosen from the platform string. After the superclass has drawn the
 * real rows, the empty area below them gets more bands, so the pattern reaches the bottom of the
 * viewport. Every constructor builds the superclass first and then calls init, which sets the
 * stripe colour and the viewport fill that the painting below depends on.
 */
package com.pelvavik.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table whose rows are painted in alternating colours, down to the bottom of the view.
 */
public class ZebraJTable extends JTable {

	/**
	 * Colour of odd-numbered rows, set once by init from ZebraJList.stripeColorFor.
	 */
	protected Color stripeColor;

	public ZebraJTable() {
		super();
		init(null);
	}

	public ZebraJTable(String platform, TableModel tm) {
		super(tm);
		init(platform);
	}

	public ZebraJTable(String platform, TableModel tm, TableColumnModel cm) {
		super(tm, cm);
		init(platform);
	}

	public ZebraJTable(String platform, TableModel tm, TableColumnModel cm, ListSelectionModel sm) {
		super(tm, cm, sm);
		init(platform);
	}

	public ZebraJTable(String platform, int rows, int cols) {
		super(rows, cols);
		init(platform);
	}

	public ZebraJTable(String platform, Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
		init(platform);
	}

	public ZebraJTable(String platform, Object[][] rowData, Object[] colNames) {
		super(rowData, colNames);
		init(platform);
	}

	/**
	 * Filling the viewport height stretches the table to its scroll pane's height, which gives
	 * paintComponent the blank area below the last row to stripe.
	 */
	protected void init(String platform) {
		stripeColor = ZebraJList.stripeColorFor(platform);
		setFillsViewportHeight(true);
	}

	/**
	 * Row 0 and row 2 use the background and row 3 uses stripeColor; indices past getRowCount
	 * follow the same rule, which paintComponent relies on.
	 */
	public Color getRowColor(int row) {
		return (row % 2 == 0) ? getBackground() : stripeColor;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		// Selected cells keep the selection background the superclass renderer gave them.
		if (!isCellSelected(row, column)) {
			c.setBackground(getRowColor(row));
		}
		return c;
	}

	/**
	 * Below the last row the stripes go on at the height of a row.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int rowHeight = getRowHeight();
		// With 5 rows 16 pixels high the loop starts at row 5, y=80, striped, then row 6 at y=96
		// in the background, and so on until y reaches the height; the last band may run past the
		// edge and is clipped by the Graphics.
		for (int row = getRowCount(), y = row * rowHeight; y < getHeight(); row++, y += rowHeight) {
			g.setColor(getRowColor(row));
			g.fillRect(0, y, getWidth(), rowHeight);
		}
	}
}
