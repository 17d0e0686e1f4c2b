/*
 * Application entry point that logs the session start, checks the platform flag and applies the
 * Windows system look and feel. It then prepares the database and encryption, builds the main
 * window and starts the backup server with that window. A server start failure is reported and the
 * already open window keeps running without network features. Any other exception is shown in a
 * dialog and ends the process with status 1.
 */
import com.pelvavik.ibackup.CompilationFlags;
import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.StartServerException;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.EncryptionCenter;
import com.pelvavik.platform.Platform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class iBackup 
{
    public static void main(String[] args)
    {
        try
        {
            // Log application start.
            logStartup();
            
            // Cannot access global variable without a valid platform
            if(Platform.PLATFORM == null)
            {
                // Thrown before Globals is used for the platform; the generic handler below
                // reports it and exits.
                throw new Exception("Global platform flag not defined. Reinstall this application.");
            }
            
            String platform = Platform.PLATFORM;

            // Set system appearance for windows environment.
            if(Globals.WINDOWS.equalsIgnoreCase(platform)) 
            {
                // Other platforms keep the default cross-platform look and feel; the look must be
                // set before any window is created to take effect on it.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }

            // Makes sure the schema of the database has been created the first time around.
            Application.getInstance().createDatabaseIfNeeded();
            
            // Explicitly initialize the encryption center before presenting the GUI to the user.
            EncryptionCenter.getInstance();

            // Create the main application window.
            QuickBackup quickBackup = new QuickBackup(platform);
            
            // Start the backup server.
            Application.getInstance().startBackupServer(quickBackup);
        } 
        catch (StartServerException sex) 
        {
            // This dialog is informational only and no exit follows, so main returns and the GUI
            // stays up.
            StringBuffer sb = new StringBuffer();
            sb.append("Network resources busy. An application on this computer is using network resources\n");
            sb.append("also required by iBackup. Backup and restore will not be available while this\n");
            sb.append("application is running. To discover which application may be using resources\n");
            sb.append("see instructions in section \"Common Error Messages\" in the on-line help.");
            JOptionPane.showMessageDialog(null, sb.toString(), "iBackup", JOptionPane.INFORMATION_MESSAGE);
            Log.error("iBackup running without network connection", sex);
        }
        catch (Exception ex) 
        {
            String msg = "An error has occurred, please quit the application and write to support@vendor.example. Error:" + 
                         ex.getMessage();
            JOptionPane.showMessageDialog(null, msg, "iBackup", JOptionPane.INFORMATION_MESSAGE);
            Log.error("Ooops... something has gone horribly wrong, roll up your sleeves guys!", ex);
            // Exits even while Swing windows are open, which would otherwise keep the JVM alive.
            System.exit(1);
        }
    }
    
    protected static void logStartup()
    {
        if(! CompilationFlags.logToFile)
        {
            // Remove default handler, otherwise would still log to console.
            Logger rootLogger = Logger.getLogger("");
            Handler[] handlers = rootLogger.getHandlers();
            // Only the first root handler, the console handler installed by default, is removed;
            // this expects at least one handler to exist.
            rootLogger.removeHandler(handlers[0]);
        }

        // The timestamp includes milliseconds (SSS).
        Log.debug("---- Session started at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date()));    
    }

}
