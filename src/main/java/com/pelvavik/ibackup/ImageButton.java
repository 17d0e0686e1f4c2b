package com.pelvavik.ibackup;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Extends the base button and supplies the support of background images, with transparency by default.
 */
public class ImageButton extends JButton {

    /**
     * GAP is added to the height only. At 0 the button is exactly as tall as its image.
     */
    protected static int GAP = 0;
    
    /**
     * Stays null when a constructor gets a null path or URL. In that case the first setImage
     * accepts any size.
     */
    private Image img;
    
    public ImageButton (URL imageUrl) throws Exception {
        if (imageUrl != null) {
            ImageIcon icon = new ImageIcon(imageUrl);
            if (icon != null) {
                init(icon.getImage());
            }
        }
    }
    
    /**
     * Constructor.
     * @param imagePath The image the button will get by default.
     * @throws Exception
     */
    public ImageButton (String imagePath) throws Exception {
        if (imagePath != null) {
            ImageIcon icon = new ImageIcon(imagePath);
            if (icon != null) {
                init(icon.getImage());
            }
        }
    }

    /**
     * Constructor.
     * @param img The image the button will get by default.
     * @throws Exception
     */
    public ImageButton (Image img) throws Exception {
        init(img);
    }
    
    /**
     * Sets the image object that is being used in the "background" of the button.
     * @param imagePath The path of the image to be set.
     * @throws Exception
     */
    public void setImage (String imagePath) throws Exception {
        if (imagePath == null)
            throw new Exception ("Argument imagePath is null.");
        ImageIcon icon = new ImageIcon(imagePath);
        if (icon != null) {
            this.setImage(icon.getImage());
            repaint();
        }
    }
    
    /**
     * Sets the image object that is being used in the "background" of the button.
     * @param imageUrl The location of the image to be set.
     * @throws Exception
     */
    public void setImage (URL imageUrl) throws Exception {
        if (imageUrl == null)
            throw new Exception ("Argument imageUrl is null.");
        ImageIcon icon = new ImageIcon (imageUrl);
        if (icon != null) {
            this.setImage(icon.getImage());
            repaint();
        }
    }
    
    /**
     * Sets the image object that is being used in the "background" of the button.
     * @param image The image to be set.
     * @throws Exception
     */
    public void setImage (Image image) throws Exception {
        if (image == null)
            throw new Exception ("Argument img is null.");
        // A replacement must match the current size, because init fixed the button's size to the
        // first image.
        if (this.img != null) {
            if (image.getWidth(null) != img.getWidth(null))
                throw new Exception ("Image width not matching.");
            if (image.getHeight(null) != img.getHeight(null))
                throw new Exception ("Image height not matching.");
        }
        this.img = image;
        repaint();
    }
    
    /**
     * Initializes the component using the specified image.
     * @param img The backgrond image.
     * @throws Exception
     */
    protected void init (Image img) throws Exception {
        this.img = img;
        // A 32x24 image with GAP 0 gives a fixed 32x24 button.
        Dimension size = new Dimension (img.getWidth(null),img.getHeight(null) + GAP);
        // Setting preferred, minimum and maximum size alike keeps layout managers from stretching
        // or shrinking the button.
        this.setSize(size);
        this.setPreferredSize(size);
        this.setMinimumSize(size);
        this.setMaximumSize(size);
        // Removing the border and layout leaves the image as the button's only visible content.
        this.setBorder(null);
        this.setLayout(null);
    }
    
    /**
     * Overrides the base method to draw the background image. This version supports graphics with alpha channel.
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    public void paintComponent(Graphics g) {
        // The normal button painting runs first, and the image is drawn over it.
        super.paintComponent(g);
        
        // A button built without an image paints as a plain button.
        if (img != null) {
            //get the size of the object
            Dimension size = getSize();
            //horizontal offset to center the image
            int x = (size.width - img.getWidth(null)) / 2;
            //vertical offset to center the image
            int y = (size.height - img.getHeight(null)) / 2;
            // The image is centred. A 40-wide button holding a 32-wide image gives x = 4.
            g.drawImage(img, x, y, null);
        }
    }
}
