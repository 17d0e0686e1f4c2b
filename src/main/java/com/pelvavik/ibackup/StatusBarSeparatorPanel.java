/*
 * Draws a fixed-width vertical divider as two adjacent one-pixel lines, the left colour at x=1 and
 * the right colour at x=2.
 */
package com.pelvavik.ibackup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public class StatusBarSeparatorPanel extends JPanel {

    protected static int WIDTH = 10;

    protected Color leftColor;
    protected Color rightColor;

    public StatusBarSeparatorPanel( Color left, Color right, int height ) {
        // Minimum, preferred and maximum are all equal, so a layout manager keeps the panel
        // exactly 10 pixels wide and the given height.
        setMinimumSize( new Dimension( WIDTH, height ) );
        setPreferredSize( new Dimension( WIDTH, height ) );
        setMaximumSize( new Dimension( WIDTH, height ) );
        setSize( new Dimension( WIDTH, height ) );

        leftColor = left;
        rightColor = right;
    }

    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );

        g.setColor( leftColor );
        // Lines stop 3 pixels above the bottom edge; for a height of 20 they run from y=0 to y=17.
        g.drawLine( 1, 0, 1, getHeight() - 3 );

        g.setColor( rightColor );
        g.drawLine( 2, 0, 2, getHeight() - 3 );
    }
}
