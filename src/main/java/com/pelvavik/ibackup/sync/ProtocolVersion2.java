/*
 * Handles sync requests that a phone client sends as XML property lists, routing each by requested
 * protocol version and action to a backup or restore handler. processClientRequest reads the
 * version and client name, calls the version 1 or version 2 dispatcher, and URL-encodes the
 * resulting plist text, turning a thrown error into a failure plist. Restore handlers
 * authenticate, then read stored field types, groups and accounts through Application and
 * serialize them into plist dictionaries. Backup handlers authenticate and write the received
 * records through one connection with auto-commit off, committing only after every insert
 * succeeds. Authentication compares the client's PIN with one typed in a dialog or saved in
 * Session, and for restore defers to UIToolKit.
 */
package com.pelvavik.ibackup.sync;

import com.pelvavik.ibackup.Format;
import com.pelvavik.ibackup.Globals;
import com.pelvavik.ibackup.Log;
import com.pelvavik.ibackup.PinDialogParams;
import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.UIToolKit;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.FieldType;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.awt.Component;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Serves protocol versions 1 and 2 in one handler: version 1 requests are always stored and read
 * as the accounts client, while version 2 requests name their client. Every plist is built by
 * string concatenation, so element order in the output follows call order exactly.
 */
public class ProtocolVersion2 extends Protocol {


	/**
	 * Operation codes for authenticate; the handlers here pass Protocol.OperationBackup and
	 * Protocol.OperationRestore rather than these fields.
	 */
	public static int OperationBackup = 1;
	public static int OperationRestore = 2;

	/**
	 * Written into the serverName and serverVersion keys of every response body built in this
	 * class.
	 */
	public static String ServerName = "iBackup";
	public static String ServerVersion = "2";
	
	/**
	 * Authentication result codes; authenticate and authenticateUserPin return the values of the
	 * Protocol constants with these names.
	 */
	public static int AuthSuccess = 1;
	public static int AuthFailedNoPin = 2;
	public static int AuthFailedWrongPin = 3;

	/**
	 * PIN text a client sends when it has no PIN set; authenticate maps it to the no-PIN result
	 * before any dialog is shown.
	 */
	public static String EmptyPin = "none";
	
	/**
	 * Values for the result key of a response body, chosen by the success flag.
	 */
	public static String SuccessResult = "success";
	public static String FailureResult = "failure";

	/**
	 * Texts that end up in the reason key when authentication fails; the handlers throw Protocol's
	 * constants of the same names.
	 */
	public static String NoPinReason = "No PIN was set! A valid PIN is required for security reasons. Set the iAccounts PIN and retry.";
	public static String WrongPinReason = "PIN authentication failed! The PINs do not match, check your PINs and retry.";

    /**
     * Parent for PIN dialogs and target of setOperationMessage in every handler, so handlers need
     * an instance built with the window constructor.
     */
    protected QuickBackup mainWindow;



	/**
	 * Leaves the window unset, so the request handlers, which call setOperationMessage on it
	 * first, are usable only on instances made with the other constructor.
	 */
	protected ProtocolVersion2() {
		mainWindow = null;
	}	

	
	/**
	 * Passes the window to Protocol and also keeps it here, typed as QuickBackup, for status
	 * messages and dialogs.
	 */
	public ProtocolVersion2(QuickBackup theMainWindow) throws Exception {
		super(theMainWindow);
		mainWindow = theMainWindow;
	}
	

	/**
	 * Derives the protocol version: a request with both action and requiredServerVersion yields
	 * that number, one with only action yields 1, and anything else, including a null request,
	 * yields 0. For example, action startBackup with requiredServerVersion 2 returns 2. A
	 * non-numeric version makes parseInt throw NumberFormatException, which the catch rethrows
	 * unchanged.
	 */
	public int checkRequiredServerVersion(XMLPropertyListConfiguration request) throws Exception {
		int ret = 0;
		
		try {
			if (request != null) {
				if ((request.getString("action") != null) && (request.getString("requiredServerVersion") != null)) {
					// This is protocol version 2 or greater.
					String requiredServerVersion = request.getString("requiredServerVersion");
					ret = Integer.parseInt(requiredServerVersion);  // string to int
				}
				else if (request.getString("action") != null) {
					// This is protocol version 1.
					ret = 1;
				}
				else {
					// Unknown protocol.
					ret = 0;
				}
			}
		}
		catch(Exception e) {
			throw e;
		}
		
		return ret;
	}

	
	/**
	 * Maps clientName to a Globals client identifier by case-insensitive comparison, returning 0
	 * when the name is absent or matches neither known client name.
	 */
	public int checkClientIdentifier(XMLPropertyListConfiguration request) throws Exception {
		int ret = 0;
		
		try {
			if (request != null && request.getString("clientName") != null) {
				// The request includes the identifier of the sending client.
				String client = request.getString("clientName");
				if (client != null) {
					if (client.equalsIgnoreCase(Globals.syncProtocolClientNameAccounts)) {
						ret = Globals.clientIdentifierAccounts;
					}
					else if (client.equalsIgnoreCase(Globals.syncProtocolClientNameDataTap)) {
						ret = Globals.clientIdentifierDataTap;
					}
				}
			}
		}
		catch(Exception e) {
			throw e;
		}
		
		return ret;
	}

	
	
	
	/**
	 * Entry point for a parsed request. It rejects requests with no action, then picks the handler
	 * by version; versions 1 and 2 keep the raw plist for display and replace the response text
	 * with its URL-encoded form. Any other version, such as 0 or 3, shows an error dialog and
	 * throws. Every exception reaches the catch, which logs it and puts a failure plist with the
	 * exception message in place of the response text.
	 */
	@Override
	public ProtocolResponse processClientRequest(XMLPropertyListConfiguration request) {
		ProtocolResponse response = new ProtocolResponse();
		
		try {
			String actionParam = request.getString("action");
			if (actionParam == null) {
				throw new Exception("Cannot process request, unknown client.");
			}
			// Both checks run before dispatch; the client identifier is passed down even for
			// version 1, where the handlers use it only for authentication.
			int requiredServerVersion = checkRequiredServerVersion(request);
			int clientIdentifier = checkClientIdentifier(request);
			
			if (1 == requiredServerVersion) {
				// This is protocol version number 1.
				response = processClientRequestVersion1(clientIdentifier, request);
				
				// Save the unencoded response to show on the user interface.  Default is null.
				response.setUnencodedResponseText(response.getResponseText());
				
				// URL-encode the response.
				String encodedText = Format.urlEncode(response.getResponseText());
				response.setResponseText(encodedText);
			}
			else if (2 == requiredServerVersion) {
				// This is protocol version number 2.
				response = processClientRequestVersion2(clientIdentifier, request);
				
				// Same order as the version 1 branch: the plain text must be captured first,
				// because setResponseText then overwrites it with the encoded form.
				response.setUnencodedResponseText(response.getResponseText());
				String encodedText = Format.urlEncode(response.getResponseText());
				response.setResponseText(encodedText);
			}
			else {
				// Unsupported protocol version.
				UIToolKit.showErrorDialog("Received request to backup from incompatible client. This version of iBackup syncs with iAccounts version 2.0 and earlier. Check for upgrades on www.vendor.example.");
				throw new Exception("Old version of iBackup, cannot sync. Please upgrade iBackup from www.vendor.example.");
			}
			
			
		} catch (Exception ex) {
			// The failure body is set without the URL encoding the success paths apply. If a
			// handler threw, response is still the empty object created at the top. Backup
			// handlers catch their own errors, so restore failures and dispatch errors are what
			// usually land here.
			Log.error("Error intercepted in Protocol.processClientRequest.", ex);
			
			// Build a XML plist response saying that the attempt failed.
			String responseText = Protocol.getStatusResponseBody(false, ex.getMessage());
			
			response.setResponseText(responseText);
		}
		
		return response;
	}
	
	
	// Process the protocol for older clients.
	protected ProtocolResponse processClientRequestVersion1(int clientIdentifier, XMLPropertyListConfiguration request) throws Exception {
		ProtocolResponse response = new ProtocolResponse();
		
		if ("startBackup".compareToIgnoreCase(request.getString("action")) == 0) {
			
			response = processRequestStartBackupVersion1(clientIdentifier, request);
		}
		else if ("startRestore".compareToIgnoreCase(request.getString("action")) == 0) {

			response = processRequestStartRestoreVersion1(clientIdentifier, request);
		}
		
		return response;
	}
	
	
	// Process the protocol for newer clients.
	protected ProtocolResponse processClientRequestVersion2(int clientIdentifier, XMLPropertyListConfiguration request) throws Exception {
		ProtocolResponse response = new ProtocolResponse();
		
		if ("startBackup".compareToIgnoreCase(request.getString("action")) == 0) {
			String clientName = request.getString("clientName");
			String clientVersion = request.getString("clientVersion");
			response = processRequestStartBackupVersion2(clientIdentifier, clientName, clientVersion, request);
		}
		else if ("startRestore".compareToIgnoreCase(request.getString("action")) == 0) {
			String clientName = request.getString("clientName");
			String clientVersion = request.getString("clientVersion");
			response = processRequestStartRestoreVersion2(clientIdentifier, clientName, clientVersion, request);
		}
		
		return response;
	}
	
	
	/**
	 * Builds a complete plist document holding serverName, serverVersion, result and reason. The
	 * reason text is inserted as given, without XML escaping.
	 */
	public static String getStatusResponseBody(boolean success, String reason) {
		
		String resultString = success ? SuccessResult : FailureResult;
		
        StringBuffer sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" " +
        			"\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");

        sb.append("<plist version=\"1.0\">");

        sb.append("<dict>");
        
        sb.append("<key>serverName</key>" +
					"<string>" + ServerName + "</string>");
        
        sb.append("<key>serverVersion</key>" +
					"<string>" + ServerVersion + "</string>");
        
		sb.append("<key>result</key>" +
				"<string>" + resultString + "</string>");
        
		sb.append("<key>reason</key>" +
					"<string>" + reason + "</string>");

        sb.append("</dict>");

        sb.append("</plist>");
        
        return sb.toString();
	}
	
	
	/**
	 * Same four header keys as getStatusResponseBody, with the caller's dict text spliced in after
	 * reason. dict must be a run of key and value elements rather than a wrapped dict, because it
	 * lands inside the top-level dict; an empty string leaves only the header keys.
	 */
	protected String plistResponseBody(String dict, boolean success, String reason) {
		
		String resultString = success ? SuccessResult : FailureResult;
		
        StringBuffer sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" " +
        			"\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");

        sb.append("<plist version=\"1.0\">");

        sb.append("<dict>");
        
        sb.append("<key>serverName</key>" +
					"<string>" + ServerName + "</string>");
        
        sb.append("<key>serverVersion</key>" +
					"<string>" + ServerVersion + "</string>");
        
		sb.append("<key>result</key>" +
				"<string>" + resultString + "</string>");
        
		sb.append("<key>reason</key>" +
					"<string>" + reason + "</string>");

		sb.append(dict);
        
        sb.append("</dict>");

        sb.append("</plist>");
        
        return sb.toString();
	}

	
	/**
	 * Restore for version 1 clients. Data always comes from the accounts client's records, while
	 * authentication uses the identifier derived from the request. After authentication the body
	 * holds datatype, fixed pin and ipaddress literals, field type names as strings and each
	 * account as a dict. A failed PIN throws, so processClientRequest builds the failure plist
	 * instead of this method.
	 */
	protected ProtocolResponse processRequestStartRestoreVersion1(int clientIdentifier, XMLPropertyListConfiguration request) throws Exception {
		
		int requestingClientIdentifier = Globals.clientIdentifierAccounts;   // This is only used with version 1.
		
        mainWindow.setOperationMessage("iAccounts restore running...");

        StringBuffer sb = new StringBuffer();
        
		// Authentication runs before any record is read, so a rejected PIN returns no data.
		int status = authenticate(mainWindow, Protocol.OperationRestore, request.getString("pin"), clientIdentifier);
		

		if (Protocol.AuthSuccess == status) {
			
			sb.append("<key>datatype</key>");
			sb.append("<string>restore</string>");

			sb.append("<key>pin</key>");
			sb.append("<string>1234</string>");

			sb.append("<key>ipaddress</key>");
			sb.append("<string>123.123.123.123</string>");
			
	        sb.append("<key>fieldTypes</key>");
	        sb.append("<array>");

	        // Field type names use the library escaper only, so percent and plus signs pass
	        // through unchanged, unlike account field values.
	        List<String> fieldTypes = Application.getInstance().getFieldTypesAsStrings(requestingClientIdentifier);
	        for (String fieldType : fieldTypes) {
		        sb.append("<string>" + StringEscapeUtils.escapeXml(fieldType) + "</string>");
	        }

	        sb.append("</array>");

			
	        sb.append("<key>accounts</key>");
	        sb.append("<array>");

	        // Each account becomes one dict with its fields nested, built by
	        // getAccountAsPlistDictionary.
	        List<AccountData> accounts = Application.getInstance().getAccounts(requestingClientIdentifier, true);
	        for (AccountData account : accounts) {
	        	sb.append(getAccountAsPlistDictionary(account));
	        }

	        sb.append("</array>");
			
		}
		else if (Protocol.AuthFailedNoPin == status) {
			throw new Exception(Protocol.NoPinReason);
		}
		else if (Protocol.AuthFailedWrongPin == status) {
			throw new Exception(Protocol.WrongPinReason);
		}

		// Reached with data only on success, since both failure codes throw above; the reason text
		// is fixed whatever was written.
		return new ProtocolResponse(requestingClientIdentifier, plistResponseBody(sb.toString(), true, "Restore completed."), ProtocolResponse.RESPONSE_TO_RESTORE);
	}
	
	
	/**
	 * Restore for version 2 clients: the client comes from clientName, and beyond the version 1
	 * keys the body adds fieldTypeObjects, superGroups and groups arrays. Field types therefore
	 * appear twice, once as plain names under fieldTypes and once as description and action dicts.
	 */
	protected ProtocolResponse processRequestStartRestoreVersion2(int clientIdentifier, String clientName, String clientVersion, XMLPropertyListConfiguration request) throws Exception {
		
		// The resolved identifier selects whose records are read; the visible name only labels the
		// status message.
		int requestingClientIdentifier = getClientIdentifierFromName(clientName); 
		String visibleName = Application.getClientNameFromIdentifier(requestingClientIdentifier);

        mainWindow.setOperationMessage(visibleName + " restore running...");

        StringBuffer sb = new StringBuffer();
        
		int status = authenticate(mainWindow, Protocol.OperationRestore, request.getString("pin"), clientIdentifier);
		

		if (Protocol.AuthSuccess == status) {
			
			sb.append("<key>datatype</key>");
			sb.append("<string>restore</string>");

			sb.append("<key>pin</key>");
			sb.append("<string>1234</string>");

			sb.append("<key>ipaddress</key>");
			sb.append("<string>123.123.123.123</string>");
			
	        sb.append("<key>fieldTypes</key>");
	        sb.append("<array>");

	        List<String> fieldTypes = Application.getInstance().getFieldTypesAsStrings(requestingClientIdentifier);
	        for (String fieldType : fieldTypes) {
		        sb.append("<string>" + StringEscapeUtils.escapeXml(fieldType) + "</string>");
	        }

	        sb.append("</array>");

	        
	        // List the field types again as objects instead of strings.
	        sb.append("<key>fieldTypeObjects</key>");
	        sb.append("<array>");
	        
	        List<FieldType> fieldTypeObjects = Application.getInstance().getFieldTypes(requestingClientIdentifier);
	        for (FieldType fieldType : fieldTypeObjects) {
		        sb.append(getFieldTypeAsPlistDictionary(fieldType));
	        }
	        
	        sb.append("</array>");

	        
			
	        sb.append("<key>superGroups</key>");
	        sb.append("<array>");

	        // A null entry in any of these lists contributes nothing, because each dictionary
	        // builder returns empty text for null.
	        List<SuperGroupData> superGroups = Application.getInstance().getSuperGroups(requestingClientIdentifier);
	        for (SuperGroupData superGroup : superGroups) {
	        	sb.append(getSuperGroupAsPlistDictionary(superGroup));
	        }

	        sb.append("</array>");

			
			
	        sb.append("<key>groups</key>");
	        sb.append("<array>");

	        List<GroupData> groups = Application.getInstance().getGroups(requestingClientIdentifier, true);
	        for (GroupData group : groups) {
	        	sb.append(getGroupAsPlistDictionary(group));
	        }

	        sb.append("</array>");

			
			
	        sb.append("<key>accounts</key>");
	        sb.append("<array>");

	        List<AccountData> accounts = Application.getInstance().getAccounts(requestingClientIdentifier, true);
	        for (AccountData account : accounts) {
	        	sb.append(getAccountAsPlistDictionary(account));
	        }

	        sb.append("</array>");
			
		}
		else if (Protocol.AuthFailedNoPin == status) {
			throw new Exception(Protocol.NoPinReason);
		}
		else if (Protocol.AuthFailedWrongPin == status) {
			throw new Exception(Protocol.WrongPinReason);
		}

		return new ProtocolResponse(requestingClientIdentifier, plistResponseBody(sb.toString(), true, "Restore completed."), ProtocolResponse.RESPONSE_TO_RESTORE);
	}
	
	
	/**
	 * Serializes one field type as a dict with description and its integer action written as
	 * decimal text, for example action 3 becomes <string>3</string>. Returns an empty string for
	 * null; the declared type is Object, but the value returned is a String.
	 */
	private Object getFieldTypeAsPlistDictionary(FieldType fieldType) {
		StringBuffer sb = new StringBuffer();
		
        if (fieldType != null) {
        	
        	sb.append("<dict>");
        	
        	sb.append("<key>description</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(fieldType.getDescription()) + "</string>");
        	
        	sb.append("<key>action</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(Integer.toString(fieldType.getAction())) + "</string>");
        	
        	sb.append("</dict>");
        }
        
		return sb.toString();
	}

	
	
	/**
	 * Serializes a super group with description, identifier and four extra strings.
	 * StringEscapeUtils.escapeXml returns null for null input, so a missing value is written as
	 * the text null.
	 */
	protected String getSuperGroupAsPlistDictionary(SuperGroupData group) {
		StringBuffer sb = new StringBuffer();	
        
        if (group != null) {
        	
        	sb.append("<dict>");
        	
        	sb.append("<key>description</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getDescription()) + "</string>");

        	sb.append("<key>identifier</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getIdentifier()) + "</string>");
        	
        	sb.append("<key>extra1</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra1()) + "</string>");
        	
        	sb.append("<key>extra2</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra2()) + "</string>");
        	
        	sb.append("<key>extra3</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra3()) + "</string>");
        	
        	sb.append("<key>extra4</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra4()) + "</string>");

        	sb.append("</dict>");
        }
        
		return sb.toString();
	}
	
	
	/**
	 * Like the super group form plus iconName, position as decimal text and a fields array of type
	 * and position pairs; for a non-null group the fields key is written even when the group has
	 * no fields.
	 */
	protected String getGroupAsPlistDictionary(GroupData group) {
		StringBuffer sb = new StringBuffer();	
        
        if (group != null) {
        	
        	sb.append("<dict>");
        	
        	sb.append("<key>description</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getDescription()) + "</string>");

        	sb.append("<key>identifier</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getIdentifier()) + "</string>");
        	
        	sb.append("<key>iconName</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getIconName()) + "</string>");
        	
        	sb.append("<key>position</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(Integer.toString(group.getPosition())) + "</string>");
        	
        	sb.append("<key>extra1</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra1()) + "</string>");
        	
        	sb.append("<key>extra2</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra2()) + "</string>");
        	
        	sb.append("<key>extra3</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra3()) + "</string>");
        	
        	sb.append("<key>extra4</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(group.getExtra4()) + "</string>");

        	sb.append("<key>fields</key>");
        	sb.append("<array>");
        	
        	if (group.getFields() != null) {
        		for (GroupField field : group.getFields()) {
                	sb.append("<dict>");
                	sb.append("<key>type</key><string>" + StringEscapeUtils.escapeXml(field.getType()) + "</string>");
                	sb.append("<key>position</key><string>" + StringEscapeUtils.escapeXml(Integer.toString(field.getPosition())) + "</string>");
                	sb.append("</dict>");
        		}
        	}
        	
        	sb.append("</array>");


        	sb.append("</dict>");
        }
        
		return sb.toString();
	}
	
	
	/**
	 * Serializes an account with name, group identifier, four extras and a fields array of type
	 * and value pairs. Field type and value go through this class's escapeXml, which also turns
	 * percent and plus into character references, for example a+b becomes a&#043;b; the other keys
	 * get standard XML escaping only.
	 */
	protected String getAccountAsPlistDictionary(AccountData account) {
		StringBuffer sb = new StringBuffer();	
        
        if (account != null) {
        	
        	sb.append("<dict>");
        	
        	sb.append("<key>name</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(account.getName()) + "</string>");
        	
        	sb.append("<key>groupIdentifier</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(account.getGroupIdentifier()) + "</string>");
        	
        	sb.append("<key>extra1</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(account.getExtra1()) + "</string>");
        	
        	sb.append("<key>extra2</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(account.getExtra2()) + "</string>");
        	
        	sb.append("<key>extra3</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(account.getExtra3()) + "</string>");
        	
        	sb.append("<key>extra4</key>");
        	sb.append("<string>" + StringEscapeUtils.escapeXml(account.getExtra4()) + "</string>");
        	
        	sb.append("<key>fields</key>");
        	sb.append("<array>");
        	
        	if (account.getFields() != null) {
        		for (AccountField field : account.getFields()) {
                	sb.append("<dict>");
                	sb.append("<key>type</key><string>" + escapeXml(field.getType()) + "</string>");
                	sb.append("<key>value</key><string>" + escapeXml(field.getValue()) + "</string>");
                	sb.append("</dict>");
        		}
        	}
        	
        	sb.append("</array>");

        	sb.append("</dict>");
        }
        
		return sb.toString();
	}
	
	
	@Override
	protected String escapeXml(String s) {
		// Null input stays null, which callers concatenate into the text null.
		String ret = null;
		
		if (s != null) {
			// Escape reserved XML characters.
	        ret = StringEscapeUtils.escapeXml(s);
	        
	        // Also escape percent and plus signs as numeric character references.
	        ret = ret.replaceAll("\\%", "&#037;");
	        // XML escaping must run before these two replacements. Done the other way round, the
	        // ampersand that starts "&#037;" would itself become "&amp;". The plus sign is escaped
	        // in the pattern because it is a regex quantifier. Example: "50%+a&b" becomes
	        // "50&#037;&#043;a&amp;b".
	        ret = ret.replaceAll("\\+", "&#043;");
		}
		
		return ret;
	}

	
	/**
	 * Backup from version 1 clients, always stored under the accounts client. All writes share one
	 * connection with auto-commit off, so field types, accounts, their fields and the PIN setting
	 * commit together or not at all. Unlike the restore handlers, failures are caught here and
	 * returned as a normal response with result failure and the exception message as reason. This
	 * handler issues no delete before inserting.
	 */
	protected ProtocolResponse processRequestStartBackupVersion1(int clientIdentifier, XMLPropertyListConfiguration request) throws Exception {
		int requestingClientIdentifier = Globals.clientIdentifierAccounts;   // This is only used with version 1.
        boolean success = true;
        String reason = "Backup completed.";
        Connection conn = null;

		try {
	        mainWindow.setOperationMessage("iAccounts backup running...");

			conn = Application.getInstance().openConnection();
			
			// Auto-commit goes off before authentication, so nothing is written until the commit
			// below.
			conn.setAutoCommit(false);

			// A non-success status throws below, which sends control to the rollback in the catch.
			int status = authenticate(mainWindow, Protocol.OperationBackup, request.getString("pin"), clientIdentifier);
			
			if (Protocol.AuthSuccess == status) {
		        
		        // Save the field types.
		        List fieldTypes = request.getList("fieldTypes");
		        // Version 1 sends field types as bare strings; each element is cast to String, and
		        // a non-string element throws ClassCastException, rolling back the whole backup.
		        if (fieldTypes != null) {
			        Iterator i = fieldTypes.iterator();
			        while (i.hasNext()) {
			        	Object o = i.next();
			        	String s = (String) o;
			        	
			        	FieldType fieldType = new FieldType();
			        	fieldType.setDescription(s);
			        	
			        	Application.getInstance().backupInsertFieldType(conn, requestingClientIdentifier, fieldType);
			        }
		        }
		        
		        
		        // Save the accounts.
		        List accounts = request.getList("accounts");
		        if (accounts != null) {
			        Iterator i = accounts.iterator();
			        while (i.hasNext()) {
			        	Object o = i.next();
		
			        	Configuration account = (Configuration) o;
			        	
			        	// Save the account.
			        	AccountData accountData = new AccountData();
			        	accountData.setName(account.getString("name"));
			        	accountData.setGroupIdentifier(account.getString("groupIdentifier"));
			        	
			        	int accountId = Application.getInstance().backupInsertAccount(conn, requestingClientIdentifier, accountData);
			        	
			        	// Save the account fields.
				        List accountFields = account.getList("fields");
				        if (accountFields != null) {
					        Iterator j = accountFields.iterator();
					        // Account field positions are numbered from 0 in the order the client
					        // lists them; no position is read from the request.
					        int fieldPosition = 0;
					        while (j.hasNext()) {
					        	Object p = j.next();
					        	
					        	Configuration accountFieldConfig = (Configuration) p;
					        	AccountField accountField = new AccountField();
					        	accountField.setType(accountFieldConfig.getString("type"));
					        	accountField.setValue(accountFieldConfig.getString("value"));
					        	
					        	Application.getInstance().backupInsertAccountField(conn, requestingClientIdentifier, accountField, accountId, fieldPosition++);
					        }
				        }
			        }
		        }

		        
		    	// Written through conn, so it commits or rolls back together with the records above.
		    	Application.getInstance().backupInsertOrUpdateSetting(conn, requestingClientIdentifier, Application.SETTINGS_PASSWORD, request.getString("pin"));
			    
			    // Commit comes after every insert, so a failure in any earlier step leaves the
			    // database unchanged; auto-commit is restored before the connection is closed.
			    conn.commit();
			    conn.setAutoCommit(true);
				
			}
			else if (Protocol.AuthFailedNoPin == status) {
				throw new Exception(Protocol.NoPinReason);
			}
			else if (Protocol.AuthFailedWrongPin == status) {
				throw new Exception(Protocol.WrongPinReason);
			}

		} catch (Exception ex) {
	    	// conn is null when openConnection threw, so there is nothing to roll back. If
	    	// rollback itself throws, that exception leaves the method after the finally block,
	    	// and processClientRequest turns it into a failure plist.
	    	if (conn != null) {
	    		conn.rollback();
	    	}
	        success = false;
	        reason = ex.getLocalizedMessage();

		} finally {
			// Called on success and failure alike, including when conn is still null.
			Application.getInstance().closeConnection(conn);
		}


		return new ProtocolResponse(requestingClientIdentifier, plistBackupResponseBody(success, reason), ProtocolResponse.RESPONSE_TO_BACKUP);
	}
	
	
	/**
	 * Backup from version 2 clients. The client kind comes from clientName, all stored records for
	 * it are deleted, and then field types, accounts, super groups, groups with their fields and
	 * the PIN setting are inserted inside one transaction. Because the delete shares that
	 * transaction, a failed PIN or a bad record rolls it back and the previous backup remains.
	 * Errors are logged and returned as a failure response.
	 */
	protected ProtocolResponse processRequestStartBackupVersion2(int clientIdentifier, String clientName, String clientVersion, XMLPropertyListConfiguration request) throws Exception {

		Connection conn = null;
        boolean success = true;
        String reason = "Backup completed.";

		// These calls and the status message run outside the try, so an exception here is not
		// turned into a failure response by this method and reaches processClientRequest instead.
		int requestingClientIdentifier = getClientIdentifierFromName(clientName); 
		String visibleName = Application.getClientNameFromIdentifier(requestingClientIdentifier);

        mainWindow.setOperationMessage(visibleName + " backup running...");

		try {
	        // With this off, getString returns null for absent keys instead of throwing, so the
	        // client may leave out optional entries such as the extras.
	        request.setThrowExceptionOnMissing(false);

			conn = Application.getInstance().openConnection();
			
			// Auto-commit goes off before the delete that follows, so the delete is undone
			// together with everything else if authentication or any insert fails.
			conn.setAutoCommit(false);

			// Delete existing records for this client.
			Application.getInstance().backupDeleteAllRecords(conn, requestingClientIdentifier);
			
			// Authentication comes after the delete; a missing or wrong PIN throws, and the
			// rollback restores the deleted rows.
			int status = authenticate(mainWindow, Protocol.OperationBackup, request.getString("pin"), clientIdentifier);
			
			if (Protocol.AuthSuccess == status) {
		        
		        // Save the field types.
		        List fieldTypeObjects = request.getList("fieldTypeObjects");
		        if (fieldTypeObjects != null) {
			        Iterator i = fieldTypeObjects.iterator();
			        while (i.hasNext()) {
			        	Object o = i.next();
			        	Configuration fieldTypeDict = (Configuration) o;
			        	
			        	FieldType fieldType = new FieldType();
			        	fieldType.setDescription(fieldTypeDict.getString("description"));

			        	String actionAsString = fieldTypeDict.getString("action");
			        	// The action arrives as text, for example "2" becomes 2; a missing or
			        	// non-numeric value makes parseInt throw NumberFormatException, which
			        	// rolls back the whole backup.
			        	fieldType.setAction(Integer.parseInt(actionAsString));
			        	
			        	Application.getInstance().backupInsertFieldType(conn, requestingClientIdentifier, fieldType);
			        }
		        }
		        
		        
		        // Save the accounts.
		        List accounts = request.getList("accounts");
		        if (accounts != null) {
			        Iterator i = accounts.iterator();
			        while (i.hasNext()) {
			        	Object o = i.next();
		
			        	Configuration account = (Configuration) o;
			        	
			        	// Save the account.
			        	AccountData accountData = new AccountData();
			        	accountData.setName(account.getString("name"));
			        	accountData.setGroupIdentifier(account.getString("groupIdentifier"));
			        	// Extras use an explicit null default, so an account sent without them is
			        	// stored with null extras.
			        	accountData.setExtra1(account.getString("extra1", null));
			        	accountData.setExtra2(account.getString("extra2", null));
			        	accountData.setExtra3(account.getString("extra3", null));
			        	accountData.setExtra4(account.getString("extra4", null));
			        	
			        	int accountId = Application.getInstance().backupInsertAccount(conn, requestingClientIdentifier, accountData);
			        	
			        	// Save the account fields.
				        List accountFields = account.getList("fields");
				        if (accountFields != null) {
					        Iterator j = accountFields.iterator();
					        // Positions are assigned here from 0 in list order, as in version 1,
					        // whereas group fields below take their position from the client.
					        int fieldPosition = 0;
					        while (j.hasNext()) {
					        	Object p = j.next();
					        	
					        	Configuration accountFieldConfig = (Configuration) p;
					        	AccountField accountField = new AccountField();
					        	accountField.setType(accountFieldConfig.getString("type"));
					        	accountField.setValue(accountFieldConfig.getString("value"));
					        	
					        	Application.getInstance().backupInsertAccountField(conn, requestingClientIdentifier, accountField, accountId, fieldPosition++);
					        }
				        }
			        }
		        }

		        
		        // Save the super groups.
		        List superGroups = request.getList("superGroups");
		        if (superGroups != null) {
			        Iterator i = superGroups.iterator();
			        while (i.hasNext()) {
			        	Object o = i.next();
		
			        	Configuration superGroupDict = (Configuration) o;
			        	
			        	// Save the super group.
			        	SuperGroupData superGroupData = new SuperGroupData();
			        	
			        	superGroupData.setIdentifier(superGroupDict.getString("identifier"));
			        	superGroupData.setDescription(superGroupDict.getString("description"));
			        	superGroupData.setExtra1(superGroupDict.getString("extra1", null));
			        	superGroupData.setExtra2(superGroupDict.getString("extra2", null));
			        	superGroupData.setExtra3(superGroupDict.getString("extra3", null));
			        	superGroupData.setExtra4(superGroupDict.getString("extra4", null));
			        	
			        	Application.getInstance().backupInsertSuperGroup(conn, requestingClientIdentifier, superGroupData);
			        }
		        }
		        
		        
		        // Save the groups.
		        List groups = request.getList("groups");
		        if (groups != null) {
			        Iterator i = groups.iterator();
			        while (i.hasNext()) {
			        	Object o = i.next();
		
			        	Configuration groupDict = (Configuration) o;
			        	
			        	// Save the group.
			        	GroupData groupData = new GroupData();
			        	
			        	groupData.setIdentifier(groupDict.getString("identifier"));
			        	groupData.setDescription(groupDict.getString("description"));
			        	groupData.setIconName(groupDict.getString("iconName"));
			        	String positionAsString = groupDict.getString("position");
			        	// Position is required text; parseInt fails on a missing or non-numeric
			        	// value and everything rolls back.
			        	groupData.setPosition(Integer.parseInt(positionAsString));
			        	
			        	groupData.setExtra1(groupDict.getString("extra1", null));
			        	groupData.setExtra2(groupDict.getString("extra2", null));
			        	groupData.setExtra3(groupDict.getString("extra3", null));
			        	groupData.setExtra4(groupDict.getString("extra4", null));
			        	
			        	Application.getInstance().backupInsertGroup(conn, requestingClientIdentifier, groupData);
			        	
			        	// For each group save the group fields.
				        List groupFields = groupDict.getList("fields");
				        if (groupFields != null) {
					        Iterator j = groupFields.iterator();
					        while (j.hasNext()) {
					        	Object p = j.next();
					        	
					        	Configuration groupFieldDict = (Configuration) p;
					        	GroupField groupField = new GroupField();
					        	// Each group field is tied to its group by the identifier of the
					        	// group just built, not by anything in the field dict.
					        	groupField.setGroupIdentifier(groupData.getIdentifier());
					        	groupField.setType(groupFieldDict.getString("type"));

					        	String fieldPositionAsString = groupFieldDict.getString("position");
					        	int fieldPositionAsInt = Integer.parseInt(fieldPositionAsString);
					        	groupField.setPosition(fieldPositionAsInt);
					        	
					        	Application.getInstance().backupInsertGroupField(conn, requestingClientIdentifier, groupField, groupData.getIdentifier());
					        }
				        }
			        }
		        }
		        
		        
		    	// Stores the PIN the client sent as the password setting inside the same
		    	// transaction, so it changes only if the whole backup commits.
		    	Application.getInstance().backupInsertOrUpdateSetting(conn, requestingClientIdentifier, Application.SETTINGS_PASSWORD, request.getString("pin"));
			    
			    conn.commit();
			    conn.setAutoCommit(true);
				
			}
			else if (Protocol.AuthFailedNoPin == status) {
				throw new Exception(Protocol.NoPinReason);
			}
			else if (Protocol.AuthFailedWrongPin == status) {
				throw new Exception(Protocol.WrongPinReason);
			}

		} catch (Exception ex) {
	    	// Same rollback handling as version 1; this version also logs the error before
	    	// returning the failure response.
	    	if (conn != null) {
	    		conn.rollback();
	    	}
	        success = false;
	        reason = ex.getLocalizedMessage();

	    	Log.error("Error in protocol handler processRequestStartBackupVersion2.", ex);

		} finally {
			Application.getInstance().closeConnection(conn);
		}


		// The backup outcome is carried in the body's result key, not by throwing, so
		// processClientRequest receives a normal response even on failure.
		return new ProtocolResponse(requestingClientIdentifier, plistBackupResponseBody(success, reason), ProtocolResponse.RESPONSE_TO_BACKUP);
	}
	
	
	/**
	 * Produces the same document as getStatusResponseBody; the reason is inserted without XML
	 * escaping, and on failure it is the exception's localized message.
	 */
	public String plistBackupResponseBody(boolean success, String reason) {
		String resultString = success ? SuccessResult : FailureResult;
		
        StringBuffer sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" " +
        			"\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");

        sb.append("<plist version=\"1.0\">");

        sb.append("<dict>");
        
        sb.append("<key>serverName</key>" +
					"<string>" + ServerName + "</string>");
        
        sb.append("<key>serverVersion</key>" +
					"<string>" + ServerVersion + "</string>");
        
		sb.append("<key>result</key>" +
				"<string>" + resultString + "</string>");
        
		sb.append("<key>reason</key>" +
					"<string>" + reason + "</string>");

        sb.append("</dict>");

        sb.append("</plist>");
        
        return sb.toString();
	}
	
	
	/**
	 * Compares the PIN typed in a dialog with the client's PIN. It returns the success code only
	 * when both exist and are equal, and then stores or clears the session PIN according to the
	 * dialog's save flag. A null pinParams, a null dialog PIN or a mismatch yields the wrong-PIN
	 * code and leaves the session untouched.
	 */
	@Override
	protected int authenticateUserPin(String pinFromClient, PinDialogParams pinParams) throws Exception {
		if (pinFromClient == null) {
			// Guard against a missing PIN in the request.
			throw new Exception("Protocol error, pin from client is null. Value should be 4 digits or \"" + Protocol.EmptyPin + "\".");
		}
		
		int passed = Protocol.AuthFailedWrongPin;
		
		if ((pinParams != null) && (pinParams.getPin() != null)) {
			if (pinFromClient.equals(pinParams.getPin())) {
				passed = Protocol.AuthSuccess;
				
				if (pinParams.getSave()) {
					// Save pin for future authorizations.
					Session.getInstance().setPin(pinParams.getPin());
				}
				else {
					// Remove old pin, no longer available.
					Session.getInstance().setPin(null);
				}
			}
		}
		
		return passed;
	}
	
	
	/**
	 * Decides whether a request may proceed. The PIN none yields the no-PIN code at once for
	 * either operation. For backup, a session PIN equal to the client's lets the request through
	 * without a dialog; otherwise the user is asked for the PIN and authenticateUserPin compares
	 * it. For restore, UIToolKit decides using the last backup's PIN. Any other operation code
	 * returns the wrong-PIN code.
	 */
	@Override
	public int authenticate(Component mainWindow, int protocolOperation, String pinFromClient, int clientIdentifier) throws Exception {
		
		if (pinFromClient == null) {
			// Guard against a missing PIN in the request.
			throw new Exception("Protocol error, pin from client is null. Value should be 4 digits or \"" + Protocol.EmptyPin + "\".");
		}
		
		// Begin with a default of a wrong pin error.
		// If the PIN is valid, the return code will change to authentication success.
		int passed = Protocol.AuthFailedWrongPin;
		
		// Checked first, so a client without a PIN never sees a dialog and never matches a saved
		// session PIN.
		if (Protocol.EmptyPin.equals(pinFromClient))  {
			// The client has no PIN set.
			passed = Protocol.AuthFailedNoPin;
		}
		else if (Protocol.OperationBackup == protocolOperation) {
			
			// Check for a PIN set previously in this session.
			String savedPin = Session.getInstance().getPin();
			
			String prompt = "<html>Processing backup, enter the PIN currently set on your phone to authorize backup.</html>";
	
			// pinFromClient is already known not to be none here, so the branch taken depends only
			// on whether the session holds a PIN.
			if ((!Protocol.EmptyPin.equals(pinFromClient)) && (savedPin == null)) {
				
				// No pin saved for this session, ask for one.
				PinDialogParams pinParams = UIToolKit.showRequestPinDialog(mainWindow, prompt, true);
				passed = authenticateUserPin(pinFromClient, pinParams);
			}
			else if ((!Protocol.EmptyPin.equals(pinFromClient)) && (savedPin != null)) {
				
				// A PIN is saved for this session.
				// Check that it matches what is on the phone.
				if (pinFromClient.equals(savedPin)) {
					// Example: a session PIN of 4321 and a client PIN of 4321 succeed here with no
					// dialog, while a client PIN of 8765 goes to the dialog branch.
					passed = Protocol.AuthSuccess;
				}
				else {
					// The PIN saved for this session does not match what the phone used.

					// To get a second authentication chance, ask for the value the user thinks is valid.
					PinDialogParams pinParams = UIToolKit.showRequestPinDialog(mainWindow, prompt, true);
					// A correct entry here also replaces or clears the session PIN through
					// authenticateUserPin, which decides whether the next backup can skip the
					// dialog.
					passed = authenticateUserPin(pinFromClient, pinParams);
				}
			}
			
		}
		else if (Protocol.OperationRestore == protocolOperation) {
			
			// The window is cast to JFrame for the restore check, so restore requires a JFrame
			// argument and any other Component throws ClassCastException; a false answer keeps the
			// wrong-PIN code.
			String prompt = "<html>Processing restore, enter the PIN saved with your last backup to authorize restore.</html>";
			
			// Check for permission based on a saved copy of the backup PIN from the last backup.
			if (UIToolKit.authorizeWithLastBackupPIN((JFrame) mainWindow, clientIdentifier, prompt, true)) {
				
				// The user's saved PIN authorizes the restore.
				passed = Protocol.AuthSuccess;
			}
		}
		

		return passed;
	}


}
