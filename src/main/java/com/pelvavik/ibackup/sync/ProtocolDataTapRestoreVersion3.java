/*
 * Answers a client's restore request by checking its PIN and then serializing the stored super
 * groups, groups and accounts into an Apple property-list XML body for the client to unpack.
 * processClientRequest hands every request to processRestoreRequest. That method builds three
 * arrays by calling the per-entity dictionary builders, then wraps them in a full plist document
 * with getStartRestoreResponseBody. The DataTapSyncApp field supplies the entities and has its
 * fetch-deleted flag set in the constructor. Every outcome, including failures, is returned as a
 * ProtocolResponse tagged as a restore response.
 */
package com.pelvavik.ibackup.sync;

import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.datatap.DataTapSyncApp;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.GroupOrderBySpec;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.util.List;

import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;

/**
 * DataTap restore protocol, version 3.
 * 
 */
public class ProtocolDataTapRestoreVersion3 extends Protocol {
	
	/**
	 * Source of the entities read in processRestoreRequest; each protocol object has its own
	 * instance, so the settings applied in the constructor hold for every request it serves.
	 */
	protected DataTapSyncApp app = new DataTapSyncApp();
	
	public ProtocolDataTapRestoreVersion3(QuickBackup mainFrame) throws Exception {
		super(mainFrame);	
		
		// Set once, before any request is served. Each serialized entity carries a deleted key of
		// "1" or "0", so records flagged deleted can be told apart on the client.
		app.setFetchDeleted(true);
	}

	@Override
	public ProtocolResponse processClientRequest(XMLPropertyListConfiguration clientRequest) 
	throws Exception {
		// No action parameter is checked here; every request this protocol receives is answered as
		// a restore.
		return processRestoreRequest(clientRequest);
	}
	
	
	
	/**
	 * Processes a restore request made by the client.
	 */
	protected ProtocolResponse processRestoreRequest(XMLPropertyListConfiguration clientRequest) 
	throws Exception {		
		// Retrieving client info
		String clientName = clientRequest.getString(paramClientName);
		// This identifier is used for three things: authentication, the display name shown in the
		// window, and tagging the returned ProtocolResponse.
		int clientIdentifier = getClientIdentifierFromName(clientName);
		
		// Getting client info
		String visibleName = Application.getClientNameFromIdentifier(clientIdentifier);
		// The message is shown before authentication, so it appears even when the PIN is then
		// rejected.
		this.mainWindow.setOperationMessage(visibleName + " restore running...");				
		
		// Building the data to send back to the client.
		String responseToClient = null;
		
		// The try covers authentication and all data fetching. An exception from either becomes a
		// failure status body carrying the exception's localized message, rather than propagating
		// to the caller.
		try {
			StringBuffer dataToSend = new StringBuffer();
			
    		// The PIN is read from the request's "pin" key. The result is compared against three
    		// outcomes below; for any other value no branch runs and responseToClient stays null.
    		int authenticationResult = authenticate(this.mainWindow, Protocol.OperationRestore, clientRequest.getString("pin"), clientIdentifier);
    		
			if (Protocol.AuthSuccess == authenticationResult) {				
    			// These key/string pairs have no enclosing dict of their own;
    			// getStartRestoreResponseBody splices them into its top-level dict. The pin and
    			// ipaddress values are fixed literals, not taken from the request.
    			dataToSend.append("<key>datatype</key>\n");
                dataToSend.append("<string>restore</string>\n");
                dataToSend.append("<key>pin</key>\n");
                dataToSend.append("<string>1234</string>\n");
                dataToSend.append("<key>ipaddress</key>\n");               
                dataToSend.append("<string>123.123.123.123</string>\n");
                
                
    			// Getting stored data...				
    			dataToSend.append("<key>superGroups</key>\n");
    			dataToSend.append("<array>\n");    			
    			// The builders return an empty string for a null element, so a null entry in any
    			// of the three lists adds nothing to its array.
    			List<SuperGroupData> superGroups = app.getSuperGroups();
    			for (SuperGroupData superGroup : superGroups) {
    				dataToSend.append(getSuperGroupAsPlistDictionary(superGroup));
    			}  			
    			dataToSend.append("</array>\n");
    			
    			
    			dataToSend.append("<key>groups</key>\n");
    			dataToSend.append("<array>\n");    			
    			// The arrays are written in a fixed order: super groups, then groups, then
    			// accounts, each under its own key.
    			List<GroupData> groups = app.getGroups(true);
    			for (GroupData group : groups) {
    				dataToSend.append(getGroupAsPlistDictionary(group));
    			}  					
    			
    			dataToSend.append("</array>\n");
    			
    			dataToSend.append("<key>accounts</key>\n");
    			dataToSend.append("<array>\n");    			
    			List<AccountData> accounts = app.getAccounts(true);
    			for (AccountData account : accounts) {
    				dataToSend.append(getAccountAsPlistDictionary(account));
    			}  					
    			
    			dataToSend.append("</array>\n");
        		
				// Success is always true on this path and the reason is a fixed text; the
				// collected arrays end up after the reason key in the final dict.
				responseToClient = getStartRestoreResponseBody(dataToSend.toString(), true, "Restore completed.");
			} else  if (Protocol.AuthFailedNoPin == authenticationResult) {
				// Missing and wrong PINs get a plain failure status body with no restore data at
				// all.
				responseToClient = getStatusResponseBody(false, Protocol.NoPinReason);
			} else if (Protocol.AuthFailedWrongPin == authenticationResult) {
				responseToClient = getStatusResponseBody(false, Protocol.WrongPinReason);
			}
		} catch (Exception ex) {
			responseToClient = getStatusResponseBody(false, ex.getLocalizedMessage());
		}

		// Composing response to client
		return new ProtocolResponse(clientIdentifier, responseToClient, ProtocolResponse.RESPONSE_TO_RESTORE);
	}
	
	/**
	 * Generates response to client appropriately formatted.
	 */
	protected String getStartRestoreResponseBody(String dataToRestore, boolean success, String reason) {
		// Maps the flag to Protocol's result constant; the only caller shown passes true.
		String resultString = success 
		? Protocol.SuccessResult 
	    : Protocol.FailureResult;
		
		StringBuffer responseToClient = new StringBuffer();
		// The XML declaration, DOCTYPE and plist root make the returned string a complete
		// property-list document, not a fragment.
		responseToClient.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		responseToClient.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
		responseToClient.append("<plist version=\"1.0\">\n");
		responseToClient.append("<dict>\n");

		
		responseToClient.append("<key>serverName</key>" 
								        + "<string>" + Protocol.ServerName + "</string>\n");
	    
		responseToClient.append("<key>serverVersion</key>" 
				                        + "<string>" + Protocol.ServerVersion + "</string>\n");
		
		responseToClient.append("<key>result" 
							            + "</key><string>" + resultString + "</string>\n");		
		responseToClient.append("<key>reason" 
							            + "</key><string>" + reason + "</string>\n");
		
		
		// Inserted verbatim, so dataToRestore must already be a run of key/value pairs valid
		// inside a dict. For example, "<key>datatype</key>\n<string>restore</string>\n" becomes a
		// sibling of serverName.
		responseToClient.append(dataToRestore);

		responseToClient.append("</dict>\n");
		responseToClient.append("</plist>\n");
		
		return responseToClient.toString();		
	}
	
	
	/**
	 * Returns "" for a null group, so callers can append the result unconditionally. Every value
	 * is written as a plist string, numbers and flags included: position 3 becomes
	 * "<string>3</string>" and a deleted group becomes "<string>1</string>". Null text fields
	 * become empty strings, so the client cannot tell null from empty.
	 */
	protected String getSuperGroupAsPlistDictionary(SuperGroupData group) {
		StringBuffer ret = new StringBuffer();
		if (group != null) {
			
			ret.append("<dict>\n");

			ret.append("<key>description</key><string>" 
					+ (group.getDescription() != null ? escapeXml(group.getDescription()) : "") 
					+ "</string>\n");
			
			ret.append("<key>identifier</key><string>" + (group.getIdentifier() != null ? escapeXml(group.getIdentifier()) : "") + "</string>\n");			
			ret.append("<key>position</key><string>"   + escapeXml(Integer.toString(group.getPosition())) + "</string>\n");			
			ret.append("<key>iconName</key><string>"  + (group.getIconName() != null ? escapeXml(group.getIconName()) : "") + "</string>\n");			
			ret.append("<key>notes</key><string>"      + (group.getNotes() != null ? escapeXml(group.getNotes()) : "") + "</string>\n");
			ret.append("<key>deleted</key><string>"    + escapeXml(group.isDeleted() ? "1" : "0") + "</string>\n");
			
			ret.append("<key>extra1</key><string>"     + (group.getExtra1() != null ? escapeXml(group.getExtra1()) : "") + "</string>\n");
			ret.append("<key>extra2</key><string>"     + (group.getExtra2() != null ? escapeXml(group.getExtra2()) : "") + "</string>\n");
			ret.append("<key>extra3</key><string>"     + (group.getExtra3() != null ? escapeXml(group.getExtra3()) : "") + "</string>\n");			
			ret.append("<key>extra4</key><string>"     + (group.getExtra4() != null ? escapeXml(group.getExtra4()) : "") + "</string>\n");
			
			ret.append("</dict>\n");
		}
		return ret.toString();
	}
	
	
	
	/**
	 * Follows the same conventions as the super group builder and adds two nested arrays, fields
	 * and orderBySpecs. Both arrays are always emitted, even when the group has none of those
	 * entries.
	 */
	protected String getGroupAsPlistDictionary(GroupData group) {
		StringBuffer ret = new StringBuffer();
		if (group != null) {
			
			ret.append("<dict>\n");

			ret.append("<key>identifier</key><string>" + (group.getIdentifier() != null ? escapeXml(group.getIdentifier()) : "") + "</string>\n");
			ret.append("<key>description</key><string>" + (group.getDescription() != null ? escapeXml(group.getDescription()) : "") + "</string>\n");
			ret.append("<key>iconName</key><string>"  + (group.getIconName() != null ? escapeXml(group.getIconName()) : "") + "</string>\n");			
			ret.append("<key>position</key><string>"   + escapeXml(Integer.toString(group.getPosition())) + "</string>\n");			
			ret.append("<key>notes</key><string>"      + (group.getNotes() != null ? escapeXml(group.getNotes()) : "") + "</string>\n");
			ret.append("<key>color</key><string>"      + (group.getColor() != null ? escapeXml(group.getColor()) : "") + "</string>\n");			
			ret.append("<key>deleted</key><string>"    + escapeXml(group.isDeleted() ? "1" : "0") + "</string>\n");
			
			ret.append("<key>extra1</key><string>"     + (group.getExtra1() != null ? escapeXml(group.getExtra1()) : "") + "</string>\n");
			ret.append("<key>extra2</key><string>"     + (group.getExtra2() != null ? escapeXml(group.getExtra2()) : "") + "</string>\n");
			ret.append("<key>extra3</key><string>"     + (group.getExtra3() != null ? escapeXml(group.getExtra3()) : "") + "</string>\n");			
			ret.append("<key>extra4</key><string>"     + (group.getExtra4() != null ? escapeXml(group.getExtra4()) : "") + "</string>\n");
						
			ret.append("<key>fields</key>\n");
			ret.append("<array>\n");
			// A null field list still yields "<array>\n</array>\n", so the fields key is always
			// present for the client.
			if (group.getFields() != null) {
				for (GroupField field : group.getFields()) {
					ret.append("<dict>\n");					
	
					ret.append("<key>type</key><string>"       + (field.getType() != null ? escapeXml(field.getType()) : "") + "</string>\n");
					ret.append("<key>position</key><string>"   + escapeXml(Integer.toString(field.getPosition())) + "</string>\n");			
					ret.append("<key>notes</key><string>"      + (field.getNotes() != null ? escapeXml(field.getNotes()) : "") + "</string>\n");
					
					ret.append("<key>extra1</key><string>"     + (field.getExtra1() != null ? escapeXml(field.getExtra1()) : "") + "</string>\n");
					ret.append("<key>extra2</key><string>"     + (field.getExtra2() != null ? escapeXml(field.getExtra2()) : "") + "</string>\n");
					ret.append("<key>extra3</key><string>"     + (field.getExtra3() != null ? escapeXml(field.getExtra3()) : "") + "</string>\n");			
					ret.append("<key>extra4</key><string>"     + (field.getExtra4() != null ? escapeXml(field.getExtra4()) : "") + "</string>\n");

					ret.append("<key>deleted</key><string>"    + escapeXml(field.isDeleted() ? "1" : "0") + "</string>\n");
										
					ret.append("</dict>\n");				
				}
			}
			
			ret.append("</array>\n");

			ret.append("<key>orderBySpecs</key>\n");
			ret.append("<array>\n");			
			// Sort specs are written under the key fieldLabel, taken from the spec's label. Their
			// integer direction and position are written as decimal strings.
			if (group.getOrderBySpecs() != null) {
				for (GroupOrderBySpec spec : group.getOrderBySpecs()) {
										
					ret.append("<dict>\n");
					
				    ret.append("<key>fieldLabel</key><string>" + (spec.getLabel() != null ? escapeXml(spec.getLabel()) : "") + "</string>\n");			
				    ret.append("<key>direction</key><string>"  + escapeXml(Integer.toString(spec.getDirection())) + "</string>\n");
				    ret.append("<key>position</key><string>"   + escapeXml(Integer.toString(spec.getPosition())) + "</string>\n");
				    ret.append("<key>deleted</key><string>"    + escapeXml(spec.isDeleted() ? "1" : "0") + "</string>\n");
			    	
			    	
					ret.append("</dict>\n");				
				}
			}
			ret.append("</array>\n");
						
			ret.append("</dict>\n");
		}
		return ret.toString();
	}

	
	
	/**
	 * Returns "" for a null account. Unlike groups, no identifier or position is written; an
	 * account is tied to its group only through the groupIdentifier string.
	 */
	protected String getAccountAsPlistDictionary(AccountData account) {
		StringBuffer ret = new StringBuffer();
		if (account != null) {
			
			ret.append("<dict>\n");

			ret.append("<key>name</key><string>" + (account.getName() != null ? escapeXml(account.getName()) : "") + "</string>\n");
			ret.append("<key>groupIdentifier</key><string>" + (account.getGroupIdentifier() != null ? escapeXml(account.getGroupIdentifier()) : "") + "</string>\n");
			
			ret.append("<key>extra1</key><string>" + (account.getExtra1() != null ? escapeXml(account.getExtra1()) : "") + "</string>\n");
			ret.append("<key>extra2</key><string>" + (account.getExtra2() != null ? escapeXml(account.getExtra2()) : "") + "</string>\n");
			ret.append("<key>extra3</key><string>" + (account.getExtra3() != null ? escapeXml(account.getExtra3()) : "") + "</string>\n");
			ret.append("<key>extra4</key><string>" + (account.getExtra4() != null ? escapeXml(account.getExtra4()) : "") + "</string>\n");
			
			ret.append("<key>deleted</key><string>" + escapeXml(account.isDeleted() ? "1" : "0") + "</string>\n");
			
			ret.append("<key>fields</key>\n");
			ret.append("<array>\n");
			// As with group fields, a null field list produces an empty array rather than omitting
			// the fields key.
			if (account.getFields() != null) {
				for (AccountField field : account.getFields()) {
					ret.append("<dict>\n");					
	
					ret.append("<key>type</key><string>"  + (field.getType() != null ? escapeXml(field.getType()) : "") + "</string>\n");
					// The field value goes through escapeXml like every other text value. Null
					// values become an empty string.
					ret.append("<key>value</key><string>"   + (field.getValue() != null ? escapeXml(field.getValue()) : "") + "</string>\n");					
					// The integer action is sent as its decimal string and, like position, is
					// passed through escapeXml.
					ret.append("<key>action</key><string>"  + escapeXml(Integer.toString(field.getAction())) + "</string>\n");
					
					ret.append("<key>extra1</key><string>"     + (field.getExtra1() != null ? escapeXml(field.getExtra1()) : "") + "</string>\n");
					ret.append("<key>extra2</key><string>"     + (field.getExtra2() != null ? escapeXml(field.getExtra2()) : "") + "</string>\n");
					ret.append("<key>extra3</key><string>"     + (field.getExtra3() != null ? escapeXml(field.getExtra3()) : "") + "</string>\n");			
					ret.append("<key>extra4</key><string>"     + (field.getExtra4() != null ? escapeXml(field.getExtra4()) : "") + "</string>\n");
					
					ret.append("<key>deleted</key><string>"    + escapeXml(field.isDeleted() ? "1" : "0") + "</string>\n");
					
					
					ret.append("</dict>\n");				
				}
			}
			
			ret.append("</array>\n");
						
			ret.append("</dict>\n");
		}
		return ret.toString();
	}
	
}
