/*
 * Builds a fixed-size, non-resizable About window with the dialog icon at the centre and a column
 * of centred text labels taken from Globals below it. The window icon is loaded from a class-path
 * resource. The constructor does all the work and throws if the window icon resource is missing.
 * Closing the window or firing its action listener only hides it, so the same instance can be
 * shown again with setVisible(true).
 */
package com.pelvavik.ibackup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 *	AboutBox
 */
public class AboutBox extends JFrame implements  ActionListener {
    
	// Window properties
	protected static int aboutWidth = 280;
	protected static int aboutHeight = 320;
	protected static int aboutTop = 200;
	protected static int aboutLeft = 350;
    
	protected Font titleFont;
	protected Font bodyFont;
    
	public AboutBox() throws Exception {
		super("");

        // Resources are resolved through the class loader, so the path is relative to the
        // class-path root; a missing window icon aborts construction with an exception rather than
        // showing a window without one.
        URL urlAppIconForWindow = getClass().getClassLoader().getResource(Globals.APP_ICON_FOR_WINDOW);
        if(urlAppIconForWindow == null) {
            throw new Exception("Missing resource " + Globals.APP_ICON_FOR_WINDOW);
        }

        ImageIcon imgAppIconForWindow = new ImageIcon(urlAppIconForWindow);
        if(imgAppIconForWindow != null) {
            setIconImage(imgAppIconForWindow.getImage());   
        }
		
		setResizable(false);
		
        AboutBoxWindowAdapter aSymWindow = new AboutBoxWindowAdapter();
        addWindowListener(aSymWindow);

		titleFont = new Font("Lucida Grande", Font.BOLD, 14);
		if(titleFont == null) {
			titleFont = new Font("SansSerif", Font.BOLD, 14);
		}
		
		bodyFont = new Font("Lucida Grande", Font.PLAIN, 11);
		if(bodyFont == null) {
			bodyFont = new Font("SansSerif", Font.PLAIN, 11);
		}
		
		Panel textPanel = new Panel();
		BoxLayout textPanelLayout = new BoxLayout(textPanel, BoxLayout.PAGE_AXIS);
		textPanel.setLayout(textPanelLayout);
        textPanel.add(createLabel(titleFont, Globals.APP_VISIBLE_NAME));
        textPanel.add(Box.createVerticalStrut(5));
        textPanel.add(createLabel(bodyFont, Globals.ABOUT_VERSION_NUMBER));
        textPanel.add(Box.createVerticalStrut(5));
        textPanel.add(createLabel(bodyFont, Globals.ABOUT_BOX_WHAT_1));
        textPanel.add(createLabel(bodyFont, Globals.ABOUT_BOX_WHAT_2));
        textPanel.add(Box.createVerticalStrut(5));
        textPanel.add(createLabel(bodyFont, Globals.ABOUT_BOX_VISIT_WEBSITE));
        textPanel.add(Box.createVerticalStrut(5));
        textPanel.add(createLabel(bodyFont, Globals.ABOUT_COPYRIGHT));
        textPanel.add(Box.createRigidArea(new Dimension(100, 20)));

        // The panel holding the application icon.
        URL imgAppIconUrl = getClass().getClassLoader().getResource(Globals.IMG_APP_DIALOG_ICON);
        // The dialog icon URL is passed on as returned, without the null check applied to the
        // window icon above.
        BackgroundPanel appIconPanel = new BackgroundPanel(imgAppIconUrl);
           
		
        getContentPane().setLayout(new BorderLayout(15, 15));
        getContentPane().add(Box.createVerticalStrut(10),BorderLayout.PAGE_START);
        getContentPane().add(appIconPanel, BorderLayout.CENTER);
        getContentPane().add(textPanel, BorderLayout.PAGE_END);
        // A preferred size is set rather than setSize so that pack() below lays the content out at
        // 280 by 320.
        setPreferredSize(new Dimension(aboutWidth, aboutHeight));
        pack();
        
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        // Position uses integer arithmetic on half the window size: on a 1440 by 900 screen with a
        // 280 by 320 window, x = (1440 - 140) / 2 - 50 = 600 and y = (int)((900 - 160) / 2 * 0.5)
        // = (int)(370 * 0.5) = 185.
        setLocation(((screenSize.width - this.getWidth() / 2)/2) - 50, (int) ((screenSize.height - this.getHeight() / 2)/2  * 0.5));
       
	}

	/**
	 * Centre alignment on the X axis is what centres each label inside the page-axis BoxLayout of
	 * the text panel.
	 */
	protected JLabel createLabel(Font font, String text) {
		JLabel label = new JLabel(text);
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setFont(font);
		return label;
	}

	class AboutBoxWindowAdapter extends WindowAdapter {
    
		public void windowClosing(WindowEvent event) {
			// Hides rather than disposes, so the frame and its components stay available for
			// reuse.
			setVisible(false);
    	}    
	}
	
	public void actionPerformed(ActionEvent newEvent) {
		setVisible(false);
	}

}
