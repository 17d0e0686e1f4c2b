package com.pelvavik.ibackup.sync;

import com.pelvavik.ibackup.QuickBackup;

import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;

/**
 * Response to be sent when the client version is not compatible with the server version.
 * 
 */
public class ProtocolErrorIncompatibleVersion extends Protocol {
	
	/**
	 * Not to be used; use the constructor taking the main window.
	 */
	protected ProtocolErrorIncompatibleVersion() {}
	
	public ProtocolErrorIncompatibleVersion(QuickBackup mainFrame) throws Exception {
		super(mainFrame);		
	}
	
	@Override
	public ProtocolResponse processClientRequest(XMLPropertyListConfiguration clientRequest) 
	throws Exception {		
		// The identifier is resolved first so that the error reply is still tied to the requesting
		// client.
		int clientIdentifier = getClientIdentifierFromName(clientRequest.getString(paramClientName));
		
		// Defaulting to the most common operation (backup)
		int responseType = ProtocolResponse.RESPONSE_TO_BACKUP;
		
		String action = clientRequest.getString(paramAction);
		// Case-insensitive match. A missing action is null, which never matches, so the reply
		// keeps the backup type.
		if (actionStartRestore.equalsIgnoreCase(action)) {
			responseType = ProtocolResponse.RESPONSE_TO_RESTORE;
		}
		
		// The reply is always a failure status, whatever the request contains.
		String responseText = getStatusResponseBody(false, 
		"Client version not compatible, check apps versions compatibility.");
		
		return new ProtocolResponse(clientIdentifier, responseText, responseType);
	}

}
