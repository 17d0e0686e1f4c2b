package com.pelvavik.ibackup;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Glass pane shown while a long operation runs: it veils the window, swallows mouse and key input
 * and turns a circle of bars above a line of text. Its own timer drives the circle through
 * actionPerformed; importers also step it with updateCircle for each line they import.
 */
public class InfiniteProgressPanel2 extends JComponent implements ActionListener {

	protected static int BARS = 12;

	protected String text = "";
	protected int step = 0;
	protected Timer timer;
	protected Font textFont = new Font("sans-serif", Font.BOLD, 13);

	public InfiniteProgressPanel2() {
		timer = new Timer(100, this);
		// Input reaching the glass pane stops here while it is visible.
		addMouseListener(new MouseAdapter() {});
		addMouseMotionListener(new MouseAdapter() {});
		addKeyListener(new KeyAdapter() {});
		setVisible(false);
	}

	public void setText(String text) {
		this.text = (text != null ? text : "");
		repaint();
	}

	/**
	 * Shows the pane and starts turning the circle.
	 */
	public void start() {
		setVisible(true);
		requestFocusInWindow();
		timer.start();
	}

	/**
	 * Stops the circle and hides the pane.
	 */
	public void stop() {
		timer.stop();
		setVisible(false);
	}

	/**
	 * Shows the given text and turns the circle one step.
	 */
	public void updateCircle(String text) {
		step++;
		setText(text);
	}

	/**
	 * Timer tick: turns the circle one step.
	 */
	public void actionPerformed(ActionEvent e) {
		step++;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
		g2.setColor(Color.white);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setComposite(AlphaComposite.SrcOver);

		int radius = 20;
		int cx = getWidth() / 2;
		int cy = getHeight() / 2 - radius;
		for (int i = 0; i < BARS; i++) {
			// The bar at the current step is the darkest, the ones behind it fade out.
			int age = ((step - i) % BARS + BARS) % BARS;
			int shade = 60 + age * 160 / BARS;
			g2.setColor(new Color(shade, shade, shade));
			double angle = 2 * Math.PI * i / BARS;
			int x1 = cx + (int) (Math.cos(angle) * radius / 2);
			int y1 = cy + (int) (Math.sin(angle) * radius / 2);
			int x2 = cx + (int) (Math.cos(angle) * radius);
			int y2 = cy + (int) (Math.sin(angle) * radius);
			g2.drawLine(x1, y1, x2, y2);
		}

		g2.setFont(textFont);
		g2.setColor(Color.darkGray);
		FontMetrics fm = g2.getFontMetrics();
		g2.drawString(text, cx - fm.stringWidth(text) / 2, cy + radius + 10 + fm.getAscent());
		g2.dispose();
	}
}
