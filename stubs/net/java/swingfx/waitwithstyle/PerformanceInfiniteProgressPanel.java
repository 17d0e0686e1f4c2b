/*
 * Stand-in for the class of the same name in the SwingFX "wait with style" package, which no
 * Maven registry serves. Written for this project from its one caller (LenghtyOperationRunner):
 * a glass pane with a no-argument constructor that, while visible, veils the window and keeps
 * mouse input from reaching it.
 */
package net.java.swingfx.waitwithstyle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

public class PerformanceInfiniteProgressPanel extends JComponent {

	public PerformanceInfiniteProgressPanel() {
		addMouseListener(new MouseAdapter() {});
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(new Color(255, 255, 255, 150));
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
