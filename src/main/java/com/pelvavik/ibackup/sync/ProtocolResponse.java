package com.pelvavik.ibackup.sync;

/**
 * Adds additional information to be attached to a server request when replying to a backup request.
 * This is the client identifier.
 * 
 */
public class ProtocolResponse {
	
	
	
	
	/**
	 * Undefined response.
	 */
	public static int UNKNOWN = 0;	
	/**
	 * Response of intent to backup.
	 */
	public static int RESPONSE_TO_BACKUP = 1;
	/**
	 * Response of intent to restore
	 */
	public static int RESPONSE_TO_RESTORE = 2;
	
	
	/**
	 * Identifies the client the response is addressed to; 0 when built with the no-argument
	 * constructor.
	 */
	protected int requestingClientIdentifier;	
	
	/**
	 * Field to attach the response - typically XML
	 */
	protected String responseText;
	
	/**
	 * Field to attach the response when the response text need to be encoded before sending it to the client 
	 * (i.e. XML with a first line like <?xml version="1.0" encoding="UTF-8"?> 
	 */
	protected String unencodedResponseText;
	
	/**
	 * The response type. Default is Unknown.
	 */
	protected int responseType;
	
	/**
	 * Leaves the identifier at 0, the text null and the type UNKNOWN; unencodedResponseText also
	 * stays null.
	 */
	public ProtocolResponse() {
		super();
		this.requestingClientIdentifier = 0;
		this.responseText = null;
		this.responseType = UNKNOWN;
	}
	
	/**
	 * unencodedResponseText is not set here and stays null until setUnencodedResponseText is
	 * called.
	 */
	public ProtocolResponse(int requestingClientIdentifier, String responseText, int responseType) {
		super();
		this.requestingClientIdentifier = requestingClientIdentifier;
		this.responseText = responseText;
		this.responseType = responseType;
	}	

	public int getRequestingClientIdentifier() {
		return requestingClientIdentifier;
	}
	public void setRequestingClientIdentifier(int requestingClientIdentifier) {
		this.requestingClientIdentifier = requestingClientIdentifier;
	}
	public String getResponseText() {
		return responseText;
	}
	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}
	
	public int getResponseType() {
		return responseType;
	}

	public void setResponseType(int value) {
		this.responseType = value;		
	}	
	
	/**
	 * Does not touch responseText.
	 */
	public void setUnencodedResponseText(String value) {
		this.unencodedResponseText = value;
	}
	
	public String getUnencodedResponseText() {
		return unencodedResponseText;
	}	
}
