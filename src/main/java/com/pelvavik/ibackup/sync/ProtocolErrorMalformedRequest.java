package com.pelvavik.ibackup.sync;

import com.pelvavik.ibackup.QuickBackup;

import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;

/**
 * Response to be sent when the request has a wrong format, 
 * this may occur as consequence of different client/server versions
 * (when they are not compatible).
 * 
 */
public class ProtocolErrorMalformedRequest extends Protocol{

	/**
	 * Not to be used; use the constructor taking the main window.
	 */
	protected ProtocolErrorMalformedRequest() {}
	
	public ProtocolErrorMalformedRequest(QuickBackup mainFrame) throws Exception {
		super(mainFrame);		
	}
	
	@Override
	public ProtocolResponse processClientRequest(XMLPropertyListConfiguration clientRequest) 
	throws Exception {		
		// The identifier is resolved first so that the error reply is still tied to the requesting
		// client, even for a malformed request.
		int clientIdentifier = getClientIdentifierFromName(clientRequest.getString(paramClientName));
		
		// Defaulting to the most common operation (backup)
		int responseType = ProtocolResponse.RESPONSE_TO_BACKUP;
		
		String action = clientRequest.getString(paramAction);
		// Case-insensitive match. A missing action is null, which never matches, so the reply
		// keeps the backup type.
		if (actionStartRestore.equalsIgnoreCase(action)) {
			responseType = ProtocolResponse.RESPONSE_TO_RESTORE;
		}
		
		// The reply is always a failure status; the rest of the request is not examined.
		String responseText = getStatusResponseBody(false, 
		"Wrong request format, check apps versions compatibility.");
		
		return new ProtocolResponse(clientIdentifier, responseText, responseType);
	}
}
