/*
 * Panel that paints one image centred in its bounds, fixes every size hint to the image's pixel
 * dimensions and uses no layout manager. A null URL or null image is rejected with an exception.
 */
package com.pelvavik.ibackup;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

class BackgroundPanel extends JPanel {
	
	private Image img;
	
    public BackgroundPanel(URL url) throws Exception {
    	
        super();
        if (url == null)
        	throw new Exception ("Argument url is invalid.");
        ImageIcon icon = new ImageIcon(url);
        // A new expression is never null, so init always runs with the icon's image.
        if (icon != null)
            init(icon.getImage());
    }

    protected void init(Image img) throws Exception {
    	
    	if (img == null)
    		throw new Exception ("Argument img is invalid.");
    	this.img = img;
        // Width and height are read with a null observer; an image whose size is not yet known
        // reports -1.
        Dimension size = new Dimension(img.getWidth(null), img.getHeight(null));
        setSize(size);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setLayout(null);
    }

    public void paintComponent(Graphics g) 
    {
    	Dimension size = getSize(); 
        // Centres the image: a 200-wide panel with a 150-wide image gives x = 25, while a smaller
        // panel gives a negative offset that crops both sides.
        int x = (size.width - img.getWidth(null))/2;
        int y = (size.height - img.getHeight(null))/2;
        g.drawImage(img, x, y, null);
    }
}
