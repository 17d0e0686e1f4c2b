package com.pelvavik.ibackup.sync;

import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.PinDialogParams;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.app.Session;

import java.awt.Component;

import javax.swing.JFrame;

import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * <p>
 * Defines methods to process protocol requests, run backups and entirely handle
 * the syncing and communication with the iPhone client once the user starts it.
 * </p>
 * 
 */
public abstract class Protocol {
	// Supported operations.
	public static int OperationBackup = 1;
	public static int OperationRestore = 2;
	
	// Server application identifiers.
	public static String ServerName = "iBackup";
	public static String ServerVersion = "3";
	
	// Supported actions.
	public static String actionStartBackup = "startBackup";
	public static String actionStartRestore = "startRestore";
	
	// Request parameter names.
	public static String paramAction = "action"; 
	public static String paramClientName = "clientName";
	public static String paramClientVersion = "clientVersion";
	public static String paramRequiredServerVersion = "requiredServerVersion"; 
	
	// Authentication results.
	public static int AuthSuccess = 1; // PIN/password matches.
	public static int AuthFailedNoPin = 2; // Client doesn't send PIN/passw.
	public static int AuthFailedWrongPin = 3; // Client PIN/password differ.
	
	// Constants to match client expectations on specific values.
	public static String EmptyPin = "none";
	public static String SuccessResult = "success";
	public static String FailureResult = "failure";
	
	// Prompts for failed authentication.
	public static String NoPinReason = "No PIN or password was set! Set the PIN or password and retry.";
	public static String WrongPinReason = "Authentication failed! The PIN/password does not match, check your PIN/password and retry.";
	
	/**
	 * Reference to parent window, in order to capture text to display in the
	 * window while working with the client (i.e. "Backup Contacts started").
	 */
	protected QuickBackup mainWindow = null;
	
	/**
	 * Creates a protocol operations handler based on a XML request received by
	 * a client.
	 * 
	 * @param mainFrame See {@link Protocol#mainWindow}.
	 * @param request The XML request as received from the client.
	 * @return Reference to handler object to process the request, or, null if
	 * the client name is not recognized; please note that failures within the
	 * handler processing are not reported by returning null from this method,
	 * a successfully initialized handler can well respond to the client with a
	 * failure code, if the client needs so.
	 * @throws Exception If the required server version is not a number, or the
	 * handler cannot be created.
	 */
	public static Protocol createProtocolFromRequest(
		QuickBackup mainFrame, 
		XMLPropertyListConfiguration request) throws Exception 
	{
		Protocol ret = null;
		
		String action = request.getString( Protocol.paramAction );
		String requiredServerVersion = request.getString(Protocol.paramRequiredServerVersion);
		String clientName = request.getString(Protocol.paramClientName);
		String clientVersion = request.getString(Protocol.paramClientVersion);
		
		if ( requiredServerVersion != null && action != null && clientName != null && clientVersion != null )
		{
			if ( Globals.syncProtocolClientNameDataTap.equalsIgnoreCase(clientName) )// Create handler for DataTap client requests. 
			{
				if ( Integer.parseInt(requiredServerVersion) >= 3 )
				{
					if ( Protocol.actionStartBackup.equalsIgnoreCase(action) )
						ret = new ProtocolDataTapBackupVersion3( mainFrame );
					else if ( Protocol.actionStartRestore.equalsIgnoreCase(action) )
						ret = new ProtocolDataTapRestoreVersion3( mainFrame );
					else
						ret = new ProtocolErrorMalformedRequest( mainFrame );					
				}
				else
				{
					ret = new ProtocolErrorIncompatibleVersion( mainFrame );
				}
			}
			else // Client is Accounts or not recognized (no handler then). 
			{
				if ( Globals.syncProtocolClientNameAccounts.equalsIgnoreCase(clientName) )
				{
					if ( Integer.parseInt(requiredServerVersion) >= 2 )
					{
						if ( Protocol.actionStartBackup.equalsIgnoreCase(action) )
							ret = new ProtocolAccountsBackupVersion2( mainFrame );
						else if ( Protocol.actionStartRestore.equalsIgnoreCase(action) )
							ret = new ProtocolAccountsRestoreVersion2( mainFrame );
						else
							ret = new ProtocolErrorMalformedRequest( mainFrame );					
					}
					else
					{
						ret = new ProtocolErrorIncompatibleVersion( mainFrame );
					}
				}
			}
		}
		else // The request does not contain the required attributes.
		{
			ret = new ProtocolErrorMalformedRequest( mainFrame );
		}
		
		return ret;
	}
	
	/**
	 * Creates an empty handler, for processing client requests via 
	 * {@link #processClientRequest(XMLPropertyListConfiguration)}.
	 */
	protected Protocol()
	{
		mainWindow = null;
	}
	
	/**
	 * Performs sanity checks on input argument and instantiates new protocol
	 * handler with given UI.
	 * 
	 * @param theMainWindow See {@link #mainWindow}.
	 * @throws Exception If parent window is not set.
	 */
	public Protocol(QuickBackup theMainWindow) throws Exception 
	{
		// Sanity checks.
		if (theMainWindow == null)
			throw new Exception("Invalid argument main window");
		
		// Copy input parameters.
		mainWindow = theMainWindow;
	}
	
	/**
	 * Must be implemented by derived classes. Contains protocol operation logic
	 * to respond to client requests.
	 * 
	 * @param request The XML request as received from the client.
	 * @return The response to send back to the client.
	 * @throws Exception If the input parameters cannot be used to create a
	 * well-formed response to the client.
	 */
	public abstract ProtocolResponse processClientRequest(
			XMLPropertyListConfiguration request) throws Exception;
	
	/**
	 * Translates a boolean + a reason string (for failures) into an XML body
	 * that can be returned to a client, to inform the client about the result
	 * of a request to backup or restore. Formatting is done according to a 
	 * given template.
	 * 
	 * @param success Whether this is a success body or failure body.
	 * @param reason If non-success, you'll likely need to give some text on
	 * the reason body as followup.
	 * @return The string representation of the body.
	 */
	public static String getStatusResponseBody(
			boolean success, 
			String reason) 
	{
		String resultString = success ? 
				Protocol.SuccessResult : Protocol.FailureResult;

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
		sb.append("<plist version=\"1.0\">\n");
		sb.append("<dict>\n");
		sb.append("<key>serverName</key><string>" + Protocol.ServerName 
				+ "</string>\n");
		sb.append("<key>serverVersion</key><string>" 
				+ Protocol.ServerVersion + "</string>\n");
		sb.append("<key>result</key><string>" + resultString + "</string>\n");
		sb.append("<key>reason</key><string>" + StringEscapeUtils.escapeXml(reason) + "</string>\n");
		sb.append("</dict>\n");
		sb.append("</plist>\n");
		return sb.toString();		
	}
	
	/**
	 * Escapes values that will form XML (plist) text returned to the client.
	 * This method will escape plus symbols, percentage symbols, and any
	 * value that requires escaping as per StringEscapeUtils.escapeXml().
	 * 
	 * @param s The raw string, may be null.
	 * @return The escaped string, or an empty string if s is null.
	 */
	protected String escapeXml(String s)
	{
		String ret = new String();
		if (null != s)
		{
			ret = StringEscapeUtils.escapeXml(s);
			ret = ret.replaceAll("\\%", "&#037;");
			ret = ret.replaceAll("\\+", "&#043;");
		}
		return ret;
	}
	
	/**
	 * Translates a client name string in an identifier constant in Globals.
	 * 
	 * @param clientName See Globals#syncProtocolClientNameXXX. May be null.
	 * @return The client identifier matching clientName. For a not-recognized
	 * client name, the method displays a message for the user asking him/her
	 * to please upgrade, then throws an exception.
	 * @throws Exception If client name null or empty, or not recognized.
	 */
	protected int getClientIdentifierFromName(String clientName) throws Exception
	{
		int ret = 0;
		
		if ( null == clientName )
			throw new Exception("Client name not set. Contact support@company.example and flag error PR27.");
		
		if ( clientName.trim().length() == 0 )
			throw new Exception("Client name not set. Contact support@company.example and flag error PR28.");
		
		if ( Globals.syncProtocolClientNameAccounts.equalsIgnoreCase(clientName) )
			ret = Globals.clientIdentifierAccounts;
		else if ( Globals.syncProtocolClientNameDataTap.equalsIgnoreCase(clientName) )
			ret = Globals.clientIdentifierDataTap;
		else
		{
			UIToolKit.showMessageDialog(
					"Invalid Request to Sync", 
					"Request to sync detected from unknown client. Please check for updates or contact support@company.example client name [" + clientName + "]. Very likely, you'll want to update the software.");
			throw new Exception("Client not recognized. Upgrade backup server or contact support and flag error PR29.");
		}
		
		return ret;
		
	}
	
	/**
	 * Checks if the PIN from the client matches the one entered by the user in
	 * the PIN dialog, and saves it in the session if the user asked so.
	 * 
	 * @param pinFromClient The PIN sent by the client.
	 * @param pinParams The PIN dialog params returned by UIToolKit function 
	 * showRequestPinDialog. May be null. 
	 * @return AuthSuccess or AuthFailedWrongPin.
	 * @throws Exception If the client is broken and sends a null PIN instead of
	 * either a PIN digit sequence or the text string {@link #EmptyPin}. 
	 */
	protected int authenticateUserPin(
		String pinFromClient,
		PinDialogParams pinParams
	) throws Exception
	{
		int passed = Protocol.AuthFailedWrongPin;
		
		if ( pinFromClient == null )
			throw new Exception("Protocol error, pin from client is null. Value should be 4 digits or \"" + Protocol.EmptyPin + "\".");
				
		if ( pinParams != null )
		{
			if ( pinParams.getPin() != null ) 
			{
				if ( pinFromClient.equals(pinParams.getPin()) )
				{
					passed = Protocol.AuthSuccess;
					if ( pinParams.getSave() )
						Session.getInstance().setPin( pinParams.getPin() );
					else
						Session.getInstance().setPin( null );
				}
			}
		}
		
		return passed;
	}
	
	/**
	 * Shows PIN dialog (unless auth passes with PIN given from client) and 
	 * evaluates the result based on custom algorithms for backup/restore.
	 * 
	 * @param mainWindow The parent form.
	 * @param protocolOperation Protocol#OperationBackup or Protocol#OperationRestore.
	 * @param pinFromClient The PIN sent by the client.
	 * @param clientIdentifier See Globals#clientIdentifierAccounts etc.
	 * @return AuthSuccess, AuthFailedNoPin, AuthFailedWrongPin.
	 */
	protected int authenticate(
		Component mainWindow, 
		int protocolOperation,
		String pinFromClient, 
		int clientIdentifier) throws Exception
	{
		int passed = Protocol.AuthFailedWrongPin;
		
		if ( pinFromClient == null )
			throw new Exception("Protocol error, pin from client is null. Value should be 4 digits or \"" + Protocol.EmptyPin + "\".");
				
		if ( Protocol.EmptyPin.equals(pinFromClient) )
		{
			passed = Protocol.AuthFailedNoPin;
		}
		else
		{
			if ( Protocol.OperationBackup == protocolOperation )
			{
                String savedPin = Session.getInstance().getPin();
				String prompt = "<html>Processing backup, enter the PIN currently set on your phone to authorize backup.</html>";
				
				if ( !Protocol.EmptyPin.equals(pinFromClient) && savedPin == null )
				{
					// Ask the user to enter the PIN.
					PinDialogParams pinParams = UIToolKit.showRequestPinDialog(
							mainWindow, 
							prompt,
							true);					
					passed = authenticateUserPin(pinFromClient, pinParams );
				}
				else if ( !Protocol.EmptyPin.equals(pinFromClient) && savedPin != null )
				{
					if ( pinFromClient.equals(savedPin) )
					{
						passed = Protocol.AuthSuccess;
					}					
					else // Need PIN confirmation.
					{
						// Ask the user to enter the PIN.
						PinDialogParams pinParams = UIToolKit.showRequestPinDialog(
							mainWindow, 
							prompt,
							true);					
						passed = authenticateUserPin(pinFromClient, pinParams);
					}
				}
			}
			else if ( Protocol.OperationRestore == protocolOperation )
			{
				String prompt = "<html>Processing restore, enter the PIN saved with your last backup to authorize restore.</html>";
				if ( UIToolKit.authorizeWithLastBackupPIN((JFrame)mainWindow, clientIdentifier, prompt, true) )
					passed = Protocol.AuthSuccess;
			}
		}
		
		return passed;
	}

}
