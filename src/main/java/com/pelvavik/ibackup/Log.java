/*
 * Logs application messages to a java.util.logging file under the application's document folder
 * and to standard output, each enabled by its own CompilationFlags switch. The static block
 * configures the file logger once, when the class is first used. debug writes at INFO level, and
 * error writes two SEVERE records: the message, then the stack trace.
 */
package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log {

    /**
     * Assigned only when logToFile is set; every use below checks the same flag first, so it is
     * never read while null.
     */
    public static Logger logger;
    
    static{
		// The file handler opens the log in append mode, so it grows across runs. If opening
		// fails, the stack trace is printed and the logger goes on without the file.
		if (CompilationFlags.logToFile) {
	        FileHandler fh;
	        logger = Logger.getLogger("Log");
	        // Console output is decided by CompilationFlags.logToConsole alone.
	        logger.setUseParentHandlers(false);
	        try {
	            boolean append = true;
				// Requires Application to be available whenever Log is first used.
				String logPath = Application.getInstance().getDocumentFolder() + "iBackup.log";
	            fh = new FileHandler(logPath, append);
	            fh.setFormatter(new Formatter(){
	                @Override
	                public String format(LogRecord rec) {
	                    StringBuffer buf = new StringBuffer(1000);
	                    // The time is taken when the record is formatted, not from the record
	                    // itself, on a 24-hour clock.
	                    buf.append(new SimpleDateFormat("[HH:mm:ss SSS]").format(new Date()));
	                    buf.append(' ');
	                    buf.append(rec.getLevel());
	                    buf.append(' ');
	                    buf.append(formatMessage(rec));
	                    buf.append('\n');
	                    return buf.toString();
	                }
	            });
	            logger.addHandler(fh);
	            
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
    }

    public static void debug(String s) {
		if (CompilationFlags.logToFile) {
	        logger.info(s);
		}
		if (CompilationFlags.logToConsole) {
			String data = new SimpleDateFormat("[HH:mm:ss SSS]").format(new Date());
			System.out.println(data + " " + s);
		}
    }

    /**
     * Reads the stream to its end and logs it as one message, each line followed by the platform
     * line separator, including the last. The stream is not closed here.
     */
    public static void debug(InputStream is) throws IOException {
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    	String line = null;
    	StringBuffer sb = new StringBuffer();
    	String newLine = System.getProperty("line.separator");
    	while ((line = reader.readLine()) != null) {
    		sb.append(line);
    		sb.append(newLine);
    	}
    	Log.debug(sb.toString());
    }

    /**
     * t may be null, which gives an empty exception message; the stack trace is computed before
     * either flag is checked.
     */
    public static void error(String s, Exception t) {
    	String stackTrace = Format.getStackTrace(t);
		if (CompilationFlags.logToFile) {
			String msg = t != null ? t.getMessage() : "";
        	logger.severe(s + " - Exception message:" + msg);
        	logger.severe(stackTrace);
		}
		if (CompilationFlags.logToConsole) {
			String data = new SimpleDateFormat("[HH:mm:ss SSS]").format(new Date());
			String msg = t != null ? t.getMessage() : "";
			System.out.println(data + " " + s + " - Exception message:" + msg);
			System.out.println(stackTrace);
		}
    }
}
