package com.pelvavik.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list whose rows are painted in alternating colours, down to the bottom of the view. Registered
 * on its model, it drops the selection when the model is emptied for a reload.
 */
public class ZebraJList extends JList implements ListDataListener {

	protected static Color STRIPE_COLOR_MACOS = new Color(237, 243, 254);
	protected static Color STRIPE_COLOR = new Color(242, 242, 242);

	protected Color stripeColor;

	public ZebraJList(String platform, ListModel model) {
		super(model);
		stripeColor = stripeColorFor(platform);
		// The stripes are painted by paintComponent, so the list itself paints no background.
		setOpaque(false);
		setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (!isSelected) {
					setBackground(getRowColor(index));
				}
				return this;
			}
		});
	}

	/**
	 * The colour of the odd rows, for the list and for ZebraJTable.
	 */
	static Color stripeColorFor(String platform) {
		return "MACOS".equalsIgnoreCase(platform) ? STRIPE_COLOR_MACOS : STRIPE_COLOR;
	}

	public Color getRowColor(int row) {
		return (row % 2 == 0) ? getBackground() : stripeColor;
	}

	/**
	 * The list fills the height of its view, so the stripes reach its bottom.
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {
		return getParent() != null && getPreferredSize().height < getParent().getHeight();
	}

	@Override
	protected void paintComponent(Graphics g) {
		int rowHeight = getFixedCellHeight();
		if (rowHeight <= 0) {
			Rectangle first = getModel().getSize() > 0 ? getCellBounds(0, 0) : null;
			rowHeight = (first != null && first.height > 0) ? first.height : 17;
		}
		for (int row = 0, y = 0; y < getHeight(); row++, y += rowHeight) {
			g.setColor(getRowColor(row));
			g.fillRect(0, y, getWidth(), rowHeight);
		}
		super.paintComponent(g);
	}

	public void contentsChanged(ListDataEvent e) {
		if (getModel().getSize() == 0) {
			clearSelection();
		}
		repaint();
	}

	public void intervalAdded(ListDataEvent e) {
		repaint();
	}

	public void intervalRemoved(ListDataEvent e) {
		repaint();
	}
}
