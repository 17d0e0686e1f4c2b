package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Global AWT event listener. When the main frame starts closing, it saves the frame's geometry and
 * the current client.
 */
public class WindowSaver implements AWTEventListener {

  // singleton
	private static WindowSaver instance = null;

	private WindowSaver() {

	}
	
	/**
	 * Created on the first call and shared afterwards.
	 */
	public static WindowSaver getInstance() {
    if (instance == null) {
      instance = new WindowSaver();
    }
    return instance;
  }
	
	// Receives the AWT events of the types this listener was registered for.
	public void eventDispatched(AWTEvent evt) {
    try {
      // Only WINDOW_CLOSING is acted on. At that point the frame is still on screen, which
      // saveMainFramePrefs needs for getLocationOnScreen.
      if (WindowEvent.WINDOW_CLOSING == evt.getID()) {
        // The cast holds because WindowEvent extends ComponentEvent.
        ComponentEvent cev = (ComponentEvent) evt;
        if (cev.getComponent() instanceof JFrame) {
          JFrame frame = (JFrame) cev.getComponent();
                    
          // The main frame is recognised by name, ignoring case; all other frames are ignored.
          if (Globals.MainFrameName.equalsIgnoreCase(frame.getName())) {
            saveMainFramePrefs(frame);
            // Runs after the geometry save. If that save throws, the client is not saved, because
            // both calls share one try block.
            saveCurrentClient(Session.getInstance().getClientIdentifier());
          }
        }
      }
    } catch (Exception ex) {
      // Exceptions are logged and not rethrown, so they never leave eventDispatched.
      Log.error("Error in WindowsSaver.", ex);
    }
  }

    /**
     * Save last visited client to database, so that it can be restored upon next launch of application.
     * @param clientIdentifier Last used client id.
     */
    protected static void saveCurrentClient(int clientIdentifier) {
         try {
            // Stored as a decimal string, so 42 becomes "42".
            String lastUsedClient = Integer.toString(clientIdentifier);
            Application.getInstance().insertOrUpdatePrefs(Globals.PrefsLastUsedClientIdentifier, lastUsedClient, "last used client id");
         } catch(Exception ex) {
                Log.error("Error in WindowsSaver.saveCurrentClient", ex);
         }
    }

	
	/**
	 * Sets position and size of main application window to values taken from database. If the values are not present
	 * or would not fit on screen then the window gets the default size of 450x550 near the top middle of the screen.
	 * @param frame Main frame to be set.
	 * @throws Exception Thrown when unexpected errors occur.
	 */
	public static void loadMainFrameSizeAndLocation(javax.swing.JFrame frame) throws Exception {
	        Log.debug("WindowSaver.loadMainFramePrefs()...");

	        String sx = Application.getInstance().getPrefsValue(Globals.MainFrameCoordX);
	        String sy = Application.getInstance().getPrefsValue(Globals.MainFrameCoordY);
	        String sw = Application.getInstance().getPrefsValue(Globals.MainFrameWidth);
	        String sh = Application.getInstance().getPrefsValue(Globals.MainFrameHeight);
	        String smaximized = Application.getInstance().getPrefsValue(Globals.MainFrameMaximized);

	        int defaultWidth = 450;
	        int defaultHeight = 550;

	        // A missing x or y becomes -1. A stored value that is not an integer makes parseInt
	        // throw NumberFormatException to the caller.
	        int x = (sx != null) ? Integer.parseInt(sx) : -1;
	        int y = (sy != null) ? Integer.parseInt(sy) : -1;
	        int w = (sw != null) ? Integer.parseInt(sw) : defaultWidth;
	        int h = (sh != null) ? Integer.parseInt(sh) : defaultHeight;
	        boolean maximized = false;

	        // Only the exact string "1" means maximized.
	        if (smaximized != null && "1".equals(smaximized)) {
	            maximized = true; 
	        }

	        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	        // If x,y is (-1, -1) or the window would extend beyond the screen then fall back
	        // to the default size, placed horizontally around the middle and near the top of the screen.
	        if ((x == -1 && y == -1) || 
	            (x + w > screenSize.getWidth()) || (y+h > screenSize.getHeight())) {

	            // The fallback applies when both coordinates are missing or when the stored size
	            // would extend past the screen, and in that case the maximized flag is ignored. On
	            // a 1920x1080 screen: x = (1920 - 225)/2 = 847 and y = (1080 - 275)/2 * 0.5 = 402
	            // * 0.5 = 201.
	            w = defaultWidth;
	            h = defaultHeight;
	                
	            x = (screenSize.width - 225) / 2;
	            y = (int)((screenSize.height - 275) / 2 * 0.5);
	        } else {
	            if (maximized) {
	                // A maximized frame gets the full screen size at the origin, as well as
	                // MAXIMIZED_BOTH.
	                x = 0;
	                w = screenSize.width;
	                y = 0;
	                h = screenSize.height;
	                
	                frame.setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
	            }
	        }
	            
	        frame.setSize(new Dimension(w,h));
	        frame.setLocation(x,y);
	    }


	
	/**
     * Save size and position of main frame to database, so that it can be restored upon next launch of application.
     * @param frame Main frame whose size and position is to be backed up.
     * @throws Exception Thrown if unexpected errors occur.
     */
    protected static void saveMainFramePrefs(JFrame frame) throws Exception {
        Log.debug("WindowSaver.saveMainFramePrefs()...");
        Dimension size = frame.getSize();
        // Only the four geometry values are written; the maximized flag read by
        // loadMainFrameSizeAndLocation is not updated here.
        Point location = frame.getLocationOnScreen();

        String sx = Integer.toString((int)location.getX());
        String sy = Integer.toString((int)location.getY());
        String sw = Integer.toString((int)size.getWidth());
        String sh = Integer.toString((int)size.getHeight());

        Application.getInstance().insertOrUpdatePrefs(Globals.MainFrameCoordX, sx, "main window x coord");
        Application.getInstance().insertOrUpdatePrefs(Globals.MainFrameCoordY, sy, "main window y coord");
        Application.getInstance().insertOrUpdatePrefs(Globals.MainFrameWidth, sw, "main window width");
        Application.getInstance().insertOrUpdatePrefs(Globals.MainFrameHeight, sh, "main window height");
    }
    
    
    
}
