/*
 * Base for app classes that need database access. It holds a DataLayer and gets connections from
 * the Application singleton. Closing logs and swallows any failure, so cleanup in a finally block
 * does not throw.
 */
package com.pelvavik.ibackup.app;

import com.pelvavik.ibackup.Log;

import java.sql.Connection;

/**
 *
 * Base class for the derived specialized application classes.
 *
 */
public class DatabaseApp {

    protected DataLayer dal = new DataLayer();

    public DatabaseApp() {
    }

    protected Connection openConnection() throws Exception {
        return Application.getInstance().openConnection();
    }

    protected void closeConnection(Connection conn) {
        try {
            Application.getInstance().closeConnection(conn);
        } catch (Exception ex) {
            Log.error("Failed to close connection, quietly logging, no need to escalate.", ex);
        }
    }
}
