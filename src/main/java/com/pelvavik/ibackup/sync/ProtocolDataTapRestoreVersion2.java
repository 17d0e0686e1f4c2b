/*
 * Answers a client's restore request by checking the pin and, on success, returning every super
 * group, group and account as plist XML. processRestoreRequest writes fixed header keys, then
 * three arrays built by the get...AsPlistDictionary helpers. It then splices that text into the
 * status response just before the closing dict tag. The data object's fetch-deleted flag is turned
 * off in the constructor. Failed authentication or an exception leaves the data out, and the reply
 * is a plain status response.
 */
package com.pelvavik.ibackup.sync;

import com.pelvavik.ibackup.QuickBackup;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.datatap.DataTapSyncApp;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;
import com.pelvavik.ibackup.entities.GroupData;
import com.pelvavik.ibackup.entities.GroupField;
import com.pelvavik.ibackup.entities.SuperGroupData;

import java.util.List;

import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.apache.commons.lang.StringEscapeUtils;

public class ProtocolDataTapRestoreVersion2 extends Protocol {
	
	protected DataTapSyncApp app = new DataTapSyncApp();
	
	public ProtocolDataTapRestoreVersion2(QuickBackup mainFrame) throws Exception {
		super(mainFrame);
		app.setFetchDeleted(false);
	}
	
	/**
	 * Processes a restore request.
	 */
	@Override
	public ProtocolResponse processClientRequest(XMLPropertyListConfiguration request) throws Exception {
		return processRestoreRequest(request);
	}
	/**
	 * Authenticates the client, builds the plist of super groups, groups and accounts
	 * and returns it with a status response.
	 */
	protected ProtocolResponse processRestoreRequest(XMLPropertyListConfiguration request) throws Exception {
		String clientName = request.getString(Protocol.paramClientName);
		int clientIdentifier = getClientIdentifierFromName(clientName);
		String visibleName = Application.getClientNameFromIdentifier(clientIdentifier);
		
		mainWindow.setOperationMessage(visibleName+" restore running...");
		
		boolean success = true;
		String reason = "Restore completed!";
        // Filled only on the success path; if an exception stops it partway, success is false and
        // the partial text is discarded.
        StringBuffer sb = new StringBuffer();
		try {
			int status = authenticate(mainWindow,Protocol.OperationRestore,request.getString("pin"),clientIdentifier);
		
			if(Protocol.AuthSuccess == status) {
				// The header keys are fixed text and are not taken from the request or the
				// database.
				sb.append("<key>datatype</key>");
				sb.append("<string>restore</string>");
				
				sb.append("<key>pin</key>");
				sb.append("<string>1234</string>");
				
				sb.append("<key>ipaddress</key>");
				sb.append("<string>203.0.113.123</string>");
				
				sb.append("<key>superGroups</key>");
				sb.append("<array>");
				List<SuperGroupData> superGroups = app.getSuperGroups();
				for(SuperGroupData superGroup : superGroups) {
					sb.append(getSuperGroupAsPlistDictionary(superGroup));
				}
				sb.append("</array>");
				
				sb.append("<key>groups</key>");
				sb.append("<array>");
				List<GroupData> groups = app.getGroups(true);
				for(GroupData group : groups) {
					sb.append(getGroupAsPlistDictionary(group));
				}
				sb.append("</array>");
				
				sb.append("<key>accounts</key>");
				sb.append("<array>");
				List<AccountData> accounts = app.getAccounts(true);
				for(AccountData account : accounts) {
					sb.append(getAccountAsPlistDictionary(account));
				}
				sb.append("</array>");
			
			} else {
				if(Protocol.AuthFailedNoPin == status) {
					success = false;
					reason = Protocol.NoPinReason;
				}
				if(Protocol.AuthFailedWrongPin == status) {
					success = false;
					reason = Protocol.WrongPinReason;
				}
			}
		} catch (Exception ex) {
			// Unlike the backup handler, errors here are turned into the reason text without being
			// logged.
			success = false;
			reason = ex.getLocalizedMessage();
		}
		
		String responseBody = this.getStatusResponseBody(success, reason);
		// The restore data follows the status, inside the reply's dict.
		if (success) {
			// For a body ending in </dict>\n</plist>\n, the status keys come first, then
			// everything from the datatype key onward, then the same closing tags. If the body
			// lacks that exact ending, replace changes nothing and the data is dropped.
			responseBody = responseBody.replace("</dict>\n</plist>\n", sb + "</dict>\n</plist>\n");
		}
		
		return new ProtocolResponse(clientIdentifier, responseBody, ProtocolResponse.RESPONSE_TO_RESTORE);
	}
	
	
	/**
	 * A null group yields an empty string. Only the description, identifier and four extras are
	 * written, each escaped so characters like & or < keep the XML valid. A null value becomes the
	 * text "null", because escapeXml returns null and concatenation prints it.
	 */
	protected String getSuperGroupAsPlistDictionary(SuperGroupData group) {
		StringBuffer sb = new StringBuffer();
		if(group != null) {
			sb.append("<dict>");
			sb.append("<key>description</key><string>"+StringEscapeUtils.escapeXml(group.getDescription())+"</string>");
			sb.append("<key>identifier</key><string>"+StringEscapeUtils.escapeXml(group.getIdentifier())+"</string>");
			sb.append("<key>extra1</key><string>"+StringEscapeUtils.escapeXml(group.getExtra1())+"</string>");
			sb.append("<key>extra2</key><string>"+StringEscapeUtils.escapeXml(group.getExtra2())+"</string>");
			sb.append("<key>extra3</key><string>"+StringEscapeUtils.escapeXml(group.getExtra3())+"</string>");
			sb.append("<key>extra4</key><string>"+StringEscapeUtils.escapeXml(group.getExtra4())+"</string>");
			sb.append("</dict>");
		}
		return sb.toString();
	}
	
	protected String getGroupAsPlistDictionary(GroupData group) {
		StringBuffer sb = new StringBuffer();
		if(group != null) {
			sb.append("<dict>");
			sb.append("<key>description</key><string>"+StringEscapeUtils.escapeXml(group.getDescription())+"</string>");
			sb.append("<key>identifier</key><string>"+StringEscapeUtils.escapeXml(group.getIdentifier())+"</string>");
			sb.append("<key>iconName</key><string>"+StringEscapeUtils.escapeXml(group.getIconName())+"</string>");
			// The int position is written as decimal text, for example 3 becomes "3"; escaping
			// leaves digits unchanged.
			sb.append("<key>position</key><string>"+StringEscapeUtils.escapeXml(Integer.toString(group.getPosition()))+"</string>");
			sb.append("<key>extra1</key><string>"+StringEscapeUtils.escapeXml(group.getExtra1())+"</string>");
			sb.append("<key>extra2</key><string>"+StringEscapeUtils.escapeXml(group.getExtra2())+"</string>");
			sb.append("<key>extra3</key><string>"+StringEscapeUtils.escapeXml(group.getExtra3())+"</string>");
			sb.append("<key>extra4</key><string>"+StringEscapeUtils.escapeXml(group.getExtra4())+"</string>");
			
			sb.append("<key>fields</key>");
			sb.append("<array>");
			// A null fields list still produces an empty array, so the fields key always has a
			// value.
			if(group.getFields() != null) {
				for(GroupField field : group.getFields()) {
					sb.append("<dict>");
					// Only each field's type and position are sent; the extras and deleted state
					// read during backup are not sent.
					sb.append("<key>type</key><string>"+StringEscapeUtils.escapeXml(field.getType())+"</string>");
					sb.append("<key>position</key><string>"+StringEscapeUtils.escapeXml(Integer.toString(field.getPosition()))+"</string>");
					sb.append("</dict>");
				}
			}
			sb.append("</array>");
			sb.append("</dict>");
		}
		return sb.toString();
	}
	
	protected String getAccountAsPlistDictionary(AccountData account) {
		StringBuffer sb = new StringBuffer();
		if(account != null) {
			sb.append("<dict>");
			sb.append("<key>name</key><string>"+StringEscapeUtils.escapeXml(account.getName())+"</string>");
			sb.append("<key>groupIdentifier</key><string>"+StringEscapeUtils.escapeXml(account.getGroupIdentifier())+"</string>");
			sb.append("<key>extra1</key><string>"+StringEscapeUtils.escapeXml(account.getExtra1())+"</string>");
			sb.append("<key>extra2</key><string>"+StringEscapeUtils.escapeXml(account.getExtra2())+"</string>");
			sb.append("<key>extra3</key><string>"+StringEscapeUtils.escapeXml(account.getExtra3())+"</string>");
			sb.append("<key>extra4</key><string>"+StringEscapeUtils.escapeXml(account.getExtra4())+"</string>");
			
			sb.append("<key>fields</key>");
			sb.append("<array>");
			if(account.getFields() != null) {
				// Each field contributes only its type and value, so action, extras and deleted
				// are not restored.
				for(AccountField field : account.getFields()) {
					sb.append("<dict>");
					sb.append("<key>type</key><string>"+escapeXml(field.getType())+"</string>");
					sb.append("<key>value</key><string>"+escapeXml(field.getValue())+"</string>");
					sb.append("</dict>");
				}
			}
			sb.append("</array>");
			sb.append("</dict>");
		}
		return sb.toString();
	}
}
