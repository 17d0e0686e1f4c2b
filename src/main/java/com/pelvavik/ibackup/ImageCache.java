package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.entities.GroupData;

import java.awt.Image;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A class to manage access to common images.
 * serves as a cached list for commonly used images loaded from the classpath.
 */
public class ImageCache {

    // the singleton instance of the object.
    protected static ImageCache instance;
    
    // the identifier for the generic group.
    protected static String genericGroupIdentifier = "genericGroupIdentifier";
    
    // the image table.
    protected Hashtable<String,ImageIcon> images;
    
    /**
     * Gets the singleton reference of the ImageCache class.
     * @throws Exception
     */
    public static ImageCache getInstance() throws Exception {
        // Created on first use and shared by every caller afterwards.
        if (instance == null) {
            instance = new ImageCache ();
        }
        return instance;
    }
    
    /**
     * Constructor.
     * @throws Exception
     */
    protected ImageCache () throws Exception {
        this.images = new Hashtable<String,ImageIcon>();
        // The generic icon, for names that find no image.
        ImageIcon genericImg = getImage ("groupicon_various_06.png");
        if (genericImg != null) {
            this.images.put(ImageCache.genericGroupIdentifier,genericImg);
        }
    }
    
    /**
     * Gets the collection of groups abd their images.
     * @return the collection of groups abd their images.
     * @param clientIdentifier Identifies the origin of the request.
     * @throws Exception
     */
    protected Hashtable<String,ImageIcon> getGroupsImageTable (int clientIdentifier) throws Exception {
        // A client identifier of zero is rejected before any lookup.
        if (clientIdentifier == 0)
            throw new Exception ("Invalid argument clientIdentifier zero in getGroupsImageTable.");
        Hashtable<String,ImageIcon>images = new Hashtable<String,ImageIcon>();
        try {
            // The generic icon is stored under a fixed key that group identifiers are not expected
            // to use.
            ImageIcon genericImg = getImage ("groupicon_various_06.png");
            if (genericImg != null) {
                images.put(ImageCache.genericGroupIdentifier,genericImg);
            }
            List<GroupData> groups = Application.getInstance().getGroups(clientIdentifier,false);
            for (GroupData group : groups) {
                ImageIcon img = getImage (group.getIconName());
                // Hashtable rejects null values: a group whose icon fails to load gets no entry.
                if (img != null) {
                    images.put(group.getIdentifier(),img);
                }
            }
        }
        catch (Exception ex) {
            // Errors are only logged, so callers get whatever was built before the failure.
            System.err.println("Error in ImageCache.getGroupsImageTable " + ex.getMessage());
            System.err.println(ex.getStackTrace());
        }
        return images;
    }
    
    /**
     * Gets the image with the specified name.
     * @param imageName The name of the image wanted.
     * @return the image with the specified name, or a generic one if not found.
     * @throws Exception
     */
    public ImageIcon getImageByName (String imageName) throws Exception {
        // The generic fallback is read from this cache, which stores it when it is created.
        ImageIcon ret = null;
        try {
            if (imageName != null) {
                // is present?
                if (this.images.containsKey(imageName)) {
                    ret = images.get(imageName);
                }
                else {
                    ImageIcon img = getImage (imageName);
                    if (img!=null) {
                        // Only successful loads are cached, so a missing name is retried on every
                        // call.
                        this.images.put(imageName,img);
                        ret = img;
                    }
                    else {
                        ret = images.get(ImageCache.genericGroupIdentifier);
                    }
                }
            }
            else {
                ret = images.get(ImageCache.genericGroupIdentifier);
            }
        }
        catch (Exception ex) {
            System.err.println("Error in ImageCache.getImageForGroup " + ex.getMessage());
            System.err.println(ex.getStackTrace());
        }
        return ret;
    }
    
    public ImageIcon getImage (String imageName) {
        ImageIcon ret = null;
        if (imageName!=null) {
            String imagePath = Globals.PathToGroupImages + imageName;
            // Images are looked up on the classpath under Globals.PathToGroupImages, not on the
            // file system.
            URL imgUrl = this.getClass().getClassLoader().getResource(imagePath);
            if (imgUrl!=null) {
                ImageIcon img = new ImageIcon (imgUrl);
                if (img != null) {
                    int height = Globals.standardHeightForItemsImages;
                    int width = Globals.standardWidthForItemsImages;
                    // Every image is scaled to the standard item size, whatever its source size.
                    ret = new ImageIcon(img.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
                }
            }
        }
        return ret;
    }
}
