package com.pelvavik.ibackup;

import java.awt.Color;

/**
 * Application-wide constants. The fields are static but not final, so any class can reassign them
 * at runtime.
 */
public class Globals {
	
	// operating systems supported
	
	public static String MACOS = "MACOS";
	public static String WINDOWS = "WINDOWS";

	// app constants
	
	public static String APP_ICON_FOR_WINDOW = "images/app_icon_50x50.png";
	
	// application images
	
	public static String IMG_EYE_OPEN_ICON = "images/eye_open_icon_win.png"; 
	public static String IMG_EYE_CLOSED_ICON = "images/eye_closed_icon_win.png";
	public static String IMG_APP_DIALOG_ICON = "images/icon_request_pin.png";
	public static String IMG_COMPUTER_ICON_PATH = "images/computer_icon.png";
	public static String IMG_COMPUTER_ICON_PATH_MACOS = "images/computer_icon_mac.png";
	public static String IMG_LENS_ICON = "images/lens_icon.png";	
	
	// app dialog strings
	public static String ENTER_PIN_TITLE = "Enter PIN or Password";
	public static Color ColorVeryLightGray = new Color(235, 235, 235);
	public static String PIN_LABEL = "PIN/Password:";
	public static String PIN_SAVE_LABEL = "Save";

	// application names and version 
	
	public static String APP_NAME = "iBackup"; 
	public static String APP_VISIBLE_NAME = "iBackup"; 
	public static String APP_VISIBLE_VERSION_NUMBER = "2.4.2";		// code number
	public static String APP_VISIBLE_BUILD_NUMBER = "702";			// build number
	/**
	 * Built once when the class initializes, so a later change to APP_VISIBLE_VERSION_NUMBER does
	 * not reach this string.
	 */
	public static String ABOUT_VERSION_NUMBER = "Version " + APP_VISIBLE_VERSION_NUMBER;
	public static String ABOUT_COPYRIGHT = "Copyright © Sample Works 2009-2010";
	public static String ABOUT_JAVA_LABEL = "Java runtime enviroment: ";
	public static String ABOUT_BOX_VISIT_WEBSITE = "www.vendor.example";
	public static String ABOUT_BOX_WHAT_1 = "Backup and restore";
	public static String ABOUT_BOX_WHAT_2 = "your mobile apps data.";
	/**
	 * Also fixed at class initialization from APP_VISIBLE_NAME.
	 */
	public static String PREFERENCES_TITLE = APP_VISIBLE_NAME + " Preferences...";
	public static String HIDE_SHOW_FIELDS_TOOLTIP = "Show/hide fields (requires password)";
	public static String MenuBarUI = "MenuBarUI";
	public static String MenuUI = "MenuUI";
	public static String MenuItemUI = "MenuItemUI";
	public static String CheckBoxMenuItemUI = "CheckBoxMenuItemUI";
	public static String RadioButtonMenuItemUI = "RadioButtonMenuItemUI";
	public static String PopupMenuUI = "PopupMenuUI";
	public static String PathToGroupImages = "groupimages/";
	
	// Constants for the classes that can access the database
	
	// database file name
	public static String DatabaseFileName = "iBackup2.data";
	
	// startup client identifier
	public static int clientIdentifierAtStartup = 1; // per default show Data Tap data at startup

	// all the iphone applications that can be synced with
	public static int clientIdentifierDataTap = 1;
	/**
	 * Client identifiers start at 1. ClientsListActionListener maps combo row n to identifier n+1,
	 * so the combo order must follow these numbers: DataTap first, then iAccounts.
	 */
	public static int clientIdentifierAccounts = 2;
	public static String groupIdentifierAtStartup = null;	// no group selected at startup
	
	// the identifiers of the iphone applications that can be synced with (as used by device sync protocol)
	public static String syncProtocolClientNameAccounts = "iAccounts";
	/**
	 * Kept apart from the visible names below, so relabelling the UI leaves the protocol names
	 * unchanged.
	 */
	public static String syncProtocolClientNameDataTap = "TapData";
	
	// the names to be visualized on labels, menus, etc. for the applications that can be synced with. Allow custom naming for application.
	public static String visibleClientNameForAllApps = "All Apps";
	public static String visibleClientNameForDataTap = "DataTap";
	public static String visibleClientNameForAccounts = "iAccounts";
	
	// standard icons size
	public static int standardHeightForItemsImages = 24;
	/**
	 * Item images are square, 24 by 24.
	 */
	public static int standardWidthForItemsImages = 24;
	
	/**
	 * Constants used in import / export of data to files
	 */
	
	public static String fakeNameForSecretKeyField = "labyrinth";
	
	// separators that can be used
	public static String importExportSeparatorComma = ",";
	public static String importExportSeparatorSemicolon = ";";
	public static String importExportSeparatorPipe = "|";
	/**
	 * This is a real tab character, not a backslash followed by t.
	 */
	public static String importExportSeparatorTab = "\t";

	// titles of dialogs
	public static String SELECT_FIELDS_SEPARATOR = "Select Fields Separator";
	public static String CONFIGURE_ACCOUNTS_FILE_IMPORT = "Configure iAccounts Import";
	public static String CONFIGURE_DATATAP_FILE_IMPORT = "Configure DataTap Import";
	public static String CONFIGURE_FILE_EXPORT = "Configure Export To File";
	
	// help file page for the application's help
	public static String helpFileUrl = "http://www.vendor.example/help/ibackup_v2.4/index.htm";
	
	// constants for conversion of text to UTF-8 encoding and vice versa
	public static String utfAmpersand = "%26";	// & 26 hex
	/**
	 * These are the same escapes Format.urlEncode produces for &, < and >.
	 */
	public static String utfLessthan = "%3C";			// < 3C hex 
	public static String utfGreaterthan = "%3E";		// > 3E hex		 

	/**
	 * This matches the escape Format.urlEncode produces for +.
	 */
	public static String utfPlus = "%2B";	// + 2B hex
	public static String utfEscape = "%1B";	// escape
	
	// constants for conversion from text to XML and vice versa
	public static String xmlAmpersand = "&#x26;";	// & 26 hex in xml
	/**
	 * The hex is lowercase for < and > but uppercase for +. Matching on these strings is
	 * case-sensitive, so the exact text matters.
	 */
	public static String xmlLessthan = "&#x3c;";			// < 3C hex in xml 
	public static String xmlGreaterthan = "&#x3e;";		// > 3E hex in xml

	public static String xmlPlus = "&#x2B;";	// + 2B hex in xml
	public static String xmlNothing = "";
	
	// maximum field size when importing / exporting fields to / from files
	public static int MaxImportFieldSize = 512;
	
	// maximum size of database fields
	public static int MaxAccountNameLabelSize = 30;	
	/**
	 * Names allow 30 characters and field values 128. Memos allow 512, equal to
	 * MaxImportFieldSize, so an imported field always fits a memo but can exceed a plain value by
	 * up to 384.
	 */
	public static int MaxAccountNameValueSize = 30;
	public static int MaxAccountFieldLabelSize = 30;
	public static int MaxAccountFieldValueSize = 128;
	public static int MaxAccountFieldMemoValueSize = 512;
	
	/**
	 * DataTap limits match the iAccounts limits one for one.
	 */
	public static int MaxDataTapNameLabelSize = 30;	
	public static int MaxDataTapNameValueSize = 30;
	public static int MaxDataTapFieldLabelSize = 30;
	public static int MaxDataTapFieldValueSize = 128;
	public static int MaxDataTapFieldMemoValueSize = 512;

	public static String iBackupDbSchemaVersionTag = "iBackupDbSchemaVersion";
	
	// Tags used to backup / restore main window coordinates and dimensions
	public static String MainFrameName = "AppMainFrame";
	/**
	 * These are preference keys. Renaming one loses the value stored under the old key.
	 */
	public static String MainFrameCoordX = "MainFrameCoordX";
	public static String MainFrameCoordY = "MainFrameCoordY";
	public static String MainFrameWidth = "MainFrameWidth";
	public static String MainFrameHeight = "MainFrameHeight";
	public static String MainFrameMaximized = "MainFrameMaximized";
	
	// Tags used to backup / restore last used client identifier
	public static String PrefsLastUsedClientIdentifier = "LastUsedClientIdentifier";
	
	// seconds of database operation time out before sending exception
	public static int DataBaseTimeout = 15;			// seconds for database timeout
	
	// constants for visualized labels in groups list
	public static String labelAllGroups = "All Records";	
}
