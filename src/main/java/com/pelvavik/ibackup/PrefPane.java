package com.pelvavik.ibackup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 *	PrefPane
 */
public class PrefPane extends JFrame {

	protected static int prefsWidth = 280;
	protected static int prefsHeight = 200;

	/**
	 * Builds the preferences window, titled Globals.PREFERENCES_TITLE, with the window icon and
	 * the app icon panel. It throws if an icon resource cannot be found.
	 */
	public PrefPane() throws Exception {
		super(Globals.PREFERENCES_TITLE);

		URL urlAppIconForWindow = getClass().getClassLoader().getResource(Globals.APP_ICON_FOR_WINDOW);
		if(urlAppIconForWindow == null) {
			throw new Exception("Missing resource " + Globals.APP_ICON_FOR_WINDOW);
		}
		setIconImage(new ImageIcon(urlAppIconForWindow).getImage());

		// Closing only hides the window, so the same instance can be shown again.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				setVisible(false);
			}
		});

		URL imgAppIconUrl = getClass().getClassLoader().getResource(Globals.IMG_APP_DIALOG_ICON);
		getContentPane().setLayout(new BorderLayout(15, 15));
		getContentPane().add(new BackgroundPanel(imgAppIconUrl), BorderLayout.CENTER);
		setPreferredSize(new Dimension(prefsWidth, prefsHeight));
		pack();
		setLocationRelativeTo(null);
	}
}
