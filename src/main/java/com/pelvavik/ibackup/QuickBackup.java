/*
 * Builds and runs the main application window: a frame with a platform-specific menu bar, a
 * toolbar holding an app selector and a search field, a left pane for the groups list, a right
 * pane stacking the accounts list over a detail panel, and a status bar. The constructor resolves
 * which client app to show and calls init. init assembles the panels, restores the saved window
 * bounds, starts a five-second refresh timer, subscribes to client-identifier notifications and
 * finally queues the identifier for the session on the event thread. When a
 * currentClientIdentifier notification arrives, propertyChange stores it and rebuildLeftPane swaps
 * in a new groups list wrapper through a queue of event-thread tasks. Menu actions are inner
 * classes that read the frame's shared state, such as clientIdentifier, groupsListWrapper and
 * accountsList, and report changes through the notification center.
 */
package com.pelvavik.ibackup;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.explodingpixels.macwidgets.BottomBarSize;
import com.explodingpixels.macwidgets.MacUtils;
import com.explodingpixels.macwidgets.UnifiedToolBar;
import com.pelvavik.ibackup.RecordPanel.DetailInfoPanel;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.datatap.DataTapApp;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.importexport.ExportBridge;
import com.pelvavik.ibackup.importexport.ExportSelection;
import com.pelvavik.ibackup.importexport.ImportBridge;
import com.pelvavik.uikit.ZebraJList;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ColorUIResource;

/**
 * Serves both as a notification source, identified by NOTIFICATION_SOURCE_ID, and as a listener
 * that init registers for the current-client-identifier property; propertyChange ignores every
 * other property name.
 */
public class QuickBackup extends JFrame implements NotificationSource, PropertyChangeListener 
{
	/**
	 * Source id for property change notifications
	 */
	public static String NOTIFICATION_SOURCE_ID = "QuickBackup";
	
	/**
	 * Fonts for the different platforms
	 */
	private Font largeFont;
	/**
	 * Set by whichever initPlatform method runs; both branches use the same sans-serif sizes: 18
	 * points for largeFont, 13 for lists and combo boxes, and 11 for the toolbar caption.
	 */
	private Font normalFont;
	private Font toolbarFont;

	/**
	 * Accounts list widget on the right side of the interface
	 */
	private JList accountsList;

	/**
	 * Left side panel hosting the groups list component
	 */
	private JPanel leftSidePanel;

	/**
	 * Wrapper for the groups list panel
	 */
	private GroupsListWrapper groupsListWrapper;	
	/**
	 * Becomes the frame's glass pane in init; the operation methods below check it for null, so
	 * calls made before init installs it do nothing.
	 */
	private InfiniteProgressPanel2 progressPanel;

	protected ResourceBundle resbundle;
	/**
	 * Created lazily on the first about() call and reused on later calls.
	 */
	protected AboutBox aboutBox;
	/**
	 * Created lazily by preferences() and reused on later calls.
	 */
	protected PrefPane prefs;
	
	/**
	 * Each Action field is assigned in initPlatformMACOS or initPlatformWINDOWS; aboutAction and
	 * prefsAction are assigned only on the Windows path, so they stay null on macOS, where About
	 * goes through the application listener instead.
	 */
	protected Action importAction;
	protected Action exportAction;
	/**
	 * Bound to the menu shortcut plus W; only the Windows File menu shows it, and on macOS
	 * quitting goes through handleQuit.
	 */
	protected Action closeAction;
	
	protected Action undoAction;
	protected Action clearAction;
	protected Action selectAllAction;
	protected Action cutAction;
	protected Action copyAction;
	protected Action pasteAction;
	
	protected Action onlineHelpAction;
	protected Action submitBugAction;
	protected Action aboutAction;
	protected Action prefsAction;
	
	/**
	 * Both record actions are enabled or disabled by rebuildLeftPane after each client change,
	 * according to whether the new client is clientIdentifierDataTap.
	 */
	protected Action insertRecordAction;
	protected Action deleteRecordAction;	
	
	/**
	 * Current client app; it starts at 0, is set from preferences in the constructor and is
	 * replaced by each currentClientIdentifier notification. The value 0 means no valid app:
	 * rebuildLeftPane rejects it and stopOperation substitutes the session's client for it.
	 */
	protected int clientIdentifier = 0;
	
	/**
	 * Menu bar
	 */
	final static JMenuBar mainMenuBar = new JMenuBar();
	/**
	 * Each initPlatform method appends these menus to the static mainMenuBar, which is shared by
	 * all instances of the class; the order is File, Edit, Data, Help.
	 */
	protected JMenu fileMenu;
	protected JMenu editMenu;
	protected JMenu recordMenu;
	protected JMenu helpMenu;
		
	/**
	 * Refresh timer object 
	 */
	protected Timer refreshTimer;

	/**
	 * Look and feel default values
	 */
	protected Hashtable<String, Object> lafEntries; 

	/**
	 * Reference to the Application object (Apple-only)
	 */
	private Application fApplication;
 
	/**
	 * We need to know the user platform
	 */
	private String platform;
	
	/**
	 * Constructor
	 */
	public QuickBackup(String platform) throws Exception 
	{
		// The title starts empty; initTitleAndIcon sets the visible name once the layout is built.
		super("");
		
		this.platform = platform;
		
		// The check runs before any UI work, so a missing platform fails construction without
		// building a window.
		if (platform == null)
		{
			throw new Exception("QuickBackup argument platform not set.");
		}
		
		setName(Globals.MainFrameName);
		
		// Resolved before init so that the app selector and the startup session call both receive
		// the same identifier.
		this.clientIdentifier = this.getClientIdentifierAtStartup();

		// Do the real initialization work
		init(platform, this.clientIdentifier);
	}

	/**
	 * @return the Notification Source ID (used by the Notification Center)
	 */
	public String getNotificationSourceId()
	{
		return QuickBackup.NOTIFICATION_SOURCE_ID;
	}
	
	/**
	 * Initialize Apple-only stuff
	 * @throws Exception 
	 */
	protected void initPlatformMACOS() throws Exception
	{
		this.largeFont = new Font("sans-serif", Font.PLAIN, 18);
		this.normalFont = new Font("sans-serif", Font.PLAIN, 13);
		this.toolbarFont = new Font("sans-serif", Font.PLAIN, 11);
		
		// The screen-menu-bar property is set before the look and feel is installed and before any
		// menu is built, so the menus added below appear in the macOS system menu bar rather than
		// inside the frame.
		System.setProperty("apple.laf.useScreenMenuBar", "true");

		UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );

		// Records the menu-related UI delegate entries of the system look and feel that was just
		// installed, keyed by the Globals constants, and keeps them in lafEntries.
		this.lafEntries = new Hashtable<String, Object>();
		this.lafEntries.put(Globals.MenuBarUI, UIManager.get(Globals.MenuBarUI));
		this.lafEntries.put(Globals.MenuUI, UIManager.get(Globals.MenuUI));
		this.lafEntries.put(Globals.MenuItemUI, UIManager.get(Globals.MenuItemUI));
		this.lafEntries.put(Globals.CheckBoxMenuItemUI, UIManager.get(Globals.CheckBoxMenuItemUI));
		this.lafEntries.put(Globals.RadioButtonMenuItemUI, UIManager.get(Globals.RadioButtonMenuItemUI));
		this.lafEntries.put(Globals.PopupMenuUI, UIManager.get(Globals.PopupMenuUI));

		// Hooks the macOS application menu: About and Quit route to about() and quit(), and
		// Preferences routes to preferences() even though the Preferences item is disabled just
		// above. The open-application, open-file and print callbacks are left empty.
		this.fApplication = Application.getApplication();
		this.fApplication.setEnabledPreferencesMenu(false);
		this.fApplication.addApplicationListener( new ApplicationAdapter() {
			public void handleAbout(ApplicationEvent e) {
				// Errors from about() are shown in a dialog, and the finally block marks the event
				// handled in every case, so the system does not also run its own default About
				// handling.
				try {
					QuickBackup.this.about();
				}
				catch (Exception ex) {
					UIToolKit.showErrorDialog(ex.getMessage());
				} finally {
					e.setHandled(true);
				}
			}

			public void handleOpenApplication(ApplicationEvent e) {
			}
			
			public void handleOpenFile(ApplicationEvent e) {
			}
			
			public void handlePreferences(ApplicationEvent e) {
				QuickBackup.this.preferences();
			}
			
			public void handlePrintFile(ApplicationEvent e) {
			}
			
			public void handleQuit(ApplicationEvent e) {
				// quit() ends in System.exit, so control never returns from this callback.
				QuickBackup.this.quit();
			}
	    });		

		/**
		 * Instantiate the actions for the menu bar
		 */
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		// The shortcut mask is the platform's menu modifier (Command on macOS, Control on
		// Windows), so the same key codes give native shortcuts on each system.
		exportAction = new exportActionClass("Export CSV...", this);
		importAction = new importActionClass("Import CSV...", this);
		// Labelled Quit but bound to the close-window key W.
		closeAction = new closeActionClass("Quit", KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutKeyMask));
		undoAction = new undoActionClass("Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask));
		cutAction = new cutActionClass("Cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask));
		copyAction = new copyActionClass("Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask));
		pasteAction = new pasteActionClass("Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask));
		clearAction = new clearActionClass("Clear");
		selectAllAction = new selectAllActionClass("Select all", KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcutKeyMask));
		onlineHelpAction = new onlineHelpActionClass("On-line help...");
		submitBugAction = new submitBugActionClass("Submit bug...");
		insertRecordAction = new insertRecordActionClass("New record...", KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutKeyMask));
		deleteRecordAction = new deleteRecordActionClass("Delete record...");
		
		/**
		 * File menu
		 */
		this.fileMenu = new JMenu("File");
		// setEnabled is applied to the JMenuItem that add returns; because each item is built from
		// an Action, the item also follows any later setEnabled call on that Action.
		this.fileMenu.add(new JMenuItem( this.importAction)).setEnabled(true);
		this.fileMenu.add(new JMenuItem( this.exportAction)).setEnabled(true);
		QuickBackup.mainMenuBar.add(this.fileMenu);

		/**
		 * Edit menu
		 */
		this.editMenu = new JMenu("Edit");
		// Undo, Cut, Paste, Clear and Select all start disabled; only Copy is enabled, and it
		// copies the session clipboard data.
		this.editMenu.add(new JMenuItem( this.undoAction)).setEnabled(false);
		this.editMenu.addSeparator();
		this.editMenu.add(new JMenuItem( this.cutAction)).setEnabled(false);
		this.editMenu.add(new JMenuItem( this.copyAction)).setEnabled(true);
		this.editMenu.add(new JMenuItem( this.pasteAction)).setEnabled(false);
		this.editMenu.add(new JMenuItem( this.clearAction)).setEnabled(false);
		this.editMenu.addSeparator();
		this.editMenu.add(new JMenuItem( this.selectAllAction)).setEnabled(false);
		QuickBackup.mainMenuBar.add(this.editMenu);

		/**
		 * Record Menu
		 */
		this.recordMenu = new JMenu("Data");
		// Both record items start enabled; rebuildLeftPane later keeps them enabled only for the
		// clientIdentifierDataTap client.
		this.recordMenu.add(new JMenuItem( this.insertRecordAction)).setEnabled(true);
		this.recordMenu.add(new JMenuItem( this.deleteRecordAction)).setEnabled(true);
		QuickBackup.mainMenuBar.add(this.recordMenu);

		/**
		 * Help Menu
		 */
		this.helpMenu = new JMenu("Help");
		this.helpMenu.add(new JMenuItem( this.onlineHelpAction));
		this.helpMenu.add(new JMenuItem( this.submitBugAction));
		QuickBackup.mainMenuBar.add(this.helpMenu);

		setJMenuBar(QuickBackup.mainMenuBar);
	}
	
	/**
	 * Initialize Windows-only stuff
	 * @throws Exception 
	 */
	protected void initPlatformWINDOWS() throws Exception
	{
		this.largeFont = new Font("sans-serif", Font.PLAIN, 18);
		this.normalFont = new Font("sans-serif", Font.PLAIN, 13);
		this.toolbarFont = new Font("sans-serif", Font.PLAIN, 11);

		// fApplication stays null on this path, so no application-menu callbacks are registered,
		// and About and Quit come from the Help and File menus built below.
		this.fApplication = null;

		/**
		 * Instantiate the actions for the menu bar
		 */
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		exportAction = new exportActionClass("Export CSV...", this);
		importAction = new importActionClass("Import CSV...", this);
		closeAction = new closeActionClass("Quit", KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutKeyMask));
		undoAction = new undoActionClass("Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask));
		cutAction = new cutActionClass("Cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask));
		copyAction = new copyActionClass("Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask));
		pasteAction = new pasteActionClass("Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask));
		clearAction = new clearActionClass("Clear");
		selectAllAction = new selectAllActionClass("Select all", KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcutKeyMask));
		onlineHelpAction = new onlineHelpActionClass("On-line Help...");
		// aboutAction is created only on this path, because Windows has no application menu to
		// host About.
		aboutAction = new aboutActionClass("About...");
		prefsAction = new prefsActionClass("Preferences...");
		submitBugAction = new submitBugActionClass("Submit bug...");
		insertRecordAction = new insertRecordActionClass("New record...", KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutKeyMask));
		deleteRecordAction = new deleteRecordActionClass("Delete record...");
		
		/**
		 * File menu
		 */
		this.fileMenu = new JMenu("File");
		this.fileMenu.add(new JMenuItem( this.importAction)).setEnabled(true);
		this.fileMenu.add(new JMenuItem( this.exportAction)).setEnabled(true);
		// The separator sets Quit apart from import and export at the bottom of the File menu.
		this.fileMenu.addSeparator();
		this.fileMenu.add(new JMenuItem( this.closeAction));
		QuickBackup.mainMenuBar.add(this.fileMenu);

		/**
		 * Edit menu
		 */
		this.editMenu = new JMenu("Edit");
		this.editMenu.add(new JMenuItem( this.undoAction)).setEnabled(false);
		this.editMenu.addSeparator();
		this.editMenu.add(new JMenuItem( this.cutAction)).setEnabled(false);
		this.editMenu.add(new JMenuItem( this.copyAction)).setEnabled(true);
		this.editMenu.add(new JMenuItem( this.pasteAction)).setEnabled(false);
		this.editMenu.add(new JMenuItem( this.clearAction)).setEnabled(false);
		this.editMenu.addSeparator();
		this.editMenu.add(new JMenuItem( this.selectAllAction)).setEnabled(false);
		QuickBackup.mainMenuBar.add(this.editMenu);

		/**
		 * Record Menu
		 */
		this.recordMenu = new JMenu("Data");
		this.recordMenu.add(new JMenuItem( this.insertRecordAction)).setEnabled(true);
		this.recordMenu.add(new JMenuItem( this.deleteRecordAction)).setEnabled(true);
		QuickBackup.mainMenuBar.add(this.recordMenu);
		
		/**
		 * Help Menu
		 */
		this.helpMenu = new JMenu("Help");
		this.helpMenu.add(new JMenuItem( this.onlineHelpAction)).setEnabled(true);
		this.helpMenu.add(new JMenuItem( this.submitBugAction));
		this.helpMenu.addSeparator();
		this.helpMenu.add(new JMenuItem( this.aboutAction)).setEnabled(true);
		QuickBackup.mainMenuBar.add(this.helpMenu);

		setJMenuBar(QuickBackup.mainMenuBar);
	}
	
	/**
	 * Initialize the title and icon for this frame
	 * @throws Exception 
	 */
	protected void initTitleAndIcon() throws Exception
	{
		/**
		 * Title
		 */
		setTitle(Globals.APP_VISIBLE_NAME);
			
		/**
		 * Icon
		 */
		URL urlAppIconForWindow = getClass().getClassLoader().getResource(Globals.APP_ICON_FOR_WINDOW);
		// A missing icon resource aborts init with an exception that names the resource path; it
		// propagates out of the constructor, so no window is built.
		if (urlAppIconForWindow == null) {
			throw new Exception("Missing resource " + Globals.APP_ICON_FOR_WINDOW);
		}

		ImageIcon imgAppIconForWindow = new ImageIcon(urlAppIconForWindow);
		if (imgAppIconForWindow != null) {
			setIconImage(imgAppIconForWindow.getImage());
		}		
	}

	/**
	 * Initialize the status bar
	 * @param platform
	 * @return
	 * @throws Exception 
	 */
	protected JComponent initStatusBar(String platform, int initialClientIdentifier) throws Exception
	{
		// Both branches start the bar with an initializing message and the IP address from the
		// app-level Application singleton, written with its full package name because the Apple
		// Application class is imported under the same simple name.
		JComponent ret = null;
		
		if (Globals.MACOS.equalsIgnoreCase(platform))
		{
			// On macOS the status bar is the bottom bar from the mac widgets library; returning
			// its component lets the caller treat both platforms as a plain JComponent.
			StatusBarMacOS statusBarMac = new StatusBarMacOS(BottomBarSize.SMALL);
			statusBarMac.setMessage("Initializing...");
			statusBarMac.setIPAddress(com.pelvavik.ibackup.app.Application.getInstance().getIPAddress());
			ret = statusBarMac.getComponent();
		}
		else
		{
			StatusBarPanel statusBarWin = new StatusBarPanel();
			statusBarWin.setMessage("Initializing...");
			statusBarWin.setIPAddress(com.pelvavik.ibackup.app.Application.getInstance().getIPAddress());
			ret = statusBarWin;
		}
		
		return ret;
	}
	
	/**
	 * Initialize the list of accounts on the right side of the interface
	 * @param platform
	 * @return
	 * @throws Exception 
	 */
	protected JPanel initAccountsPanel(String platform) throws Exception
	{
		/**
		 * JList initialization
		 */
		AccountsListModel model = new AccountsListModel();
		// The ZebraJList is registered as a data listener on its own model so it sees row changes;
		// the cast requires ZebraJList to implement ListDataListener, or this step throws
		// ClassCastException.
		this.accountsList = new ZebraJList(platform, model);
		model.addListDataListener((ListDataListener)this.accountsList);
		this.accountsList.setFont(this.normalFont);
		this.accountsList.setVisibleRowCount(10);
		// Single selection keeps getSelectedIndex meaningful for deleteRecordActionClass, which
		// acts on exactly one row.
		this.accountsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.accountsList.setLayoutOrientation(JList.VERTICAL);
		this.accountsList.setVisibleRowCount(-1);
		this.accountsList.addListSelectionListener(new AccountsListSelectionListener(this.accountsList));

		/**
		 * JScrollPane
		 */
		JScrollPane accountsListScroller = new JScrollPane(this.accountsList);
		
		/**
		 * Scroller panel sizes
		 */
		accountsListScroller.setPreferredSize(new Dimension(150, 300));
		// The scroller asks for 150 by 300 pixels but can shrink to 50 by 50 when the split pane
		// dividers are dragged.
		accountsListScroller.setMinimumSize(new Dimension(50, 50));

		/**
		 * Create the panel which will go in this summary split pane
		 */
		JPanel accountsPanel = new JPanel();
		accountsPanel.setLayout(new BoxLayout(accountsPanel, BoxLayout.Y_AXIS));
		accountsPanel.add(accountsListScroller);
		
		// Empty borders on the list, the scroller and the panel let the list meet the split pane
		// dividers with no visible edge.
		this.accountsList.setBorder(BorderFactory.createEmptyBorder());
		accountsListScroller.setBorder(BorderFactory.createEmptyBorder());
		accountsPanel.setBorder(BorderFactory.createEmptyBorder());
		
		/**
		 * Bind the copy keystroke to copying the session clipboard data
		 */
		int shortcutKeyMask = InputEvent.META_DOWN_MASK;
		// The modifier is fixed to META (Command) instead of the toolkit's menu mask used by the
		// menus, so this binding uses the Command key on every platform. It sits in the list's
		// focused input map, so it fires only while the list has keyboard focus.
		KeyStroke ksCopy = KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask);
		// The key "doNothing" links this ActionMap entry to the InputMap entry below, so the
		// two strings must stay equal. The action copies the session clipboard data, not the
		// selected list row.
		this.accountsList.getActionMap().put("doNothing", new AbstractAction(){
			public void actionPerformed(ActionEvent e)
			{
				String value = Session.getInstance().getClipboardData();
				UIToolKit.copyToClipboard(value);
			}
		});
		this.accountsList.getInputMap().put(ksCopy, "doNothing");

		/**
		 * Return the panel
		 */
		return accountsPanel;		
	}
	
	/**
	 * Initialize the search panel
	 * @param platform
	 * @param initialClientIdentifier
	 * @param initialGroupIdentifier
	 * @return
	 * @throws Exception 
	 */
	protected JComponent initSearchPanel(String platform, int initialClientIdentifier, String initialGroupIdentifier) throws Exception
	{
		// The Windows search panel is sized from the frame's width at this point in init, which is
		// before the saved size is loaded and before the frame is shown.
		JComponent ret = null;
		
		if (platform.equalsIgnoreCase(Globals.MACOS))
		{
			ret = new SearchTextFieldMacOS(80);
		}
		else
		{
			SearchPanel searchPanel = new SearchPanel(this.getWidth());
			searchPanel.setPreferredSize(new Dimension(200, 30));
			searchPanel.setMinimumSize(new Dimension(100, 30));
			ret = searchPanel;
		}
		
		return ret;
	}
	
	/**
	 * Initialize the top toolbar's left panel which includes the apps list
	 * @param platform
	 * @return
	 */
	protected JPanel initClientsSelectionPanel(String platform, int clientIdentifier)
	{		
		// The order of these names must match the client identifiers used by setSelectedIndex below.
		String clientAppsNames[] = { "DataTap","iAccounts" };
			
		JComboBox clientsList = new JComboBox(clientAppsNames);

		if (platform.equalsIgnoreCase(Globals.MACOS))
		{
			// On macOS the square client property, a null background and a non-opaque combo box
			// let the selector sit flush in the unified toolbar.
			clientsList.putClientProperty("JComboBox.isSquare", Boolean.TRUE);	
			clientsList.setFont(this.normalFont);
			clientsList.setBackground(null);
			clientsList.setOpaque(false);
		}
		else
		{
			// On Windows the combo box keeps its current width and is made 4 pixels shorter than
			// the search text field height; for example, a field height of 24 would give a combo
			// height of 20.
			int delta = 4;
			clientsList.setSize(new Dimension(clientsList.getWidth(), SearchPanel.SEARCH_PANEL_TEXTFIELD_HEIGHT - delta));
			clientsList.setMinimumSize(new Dimension(clientsList.getWidth(), SearchPanel.SEARCH_PANEL_TEXTFIELD_HEIGHT - delta));
			clientsList.setPreferredSize(new Dimension(clientsList.getWidth(), SearchPanel.SEARCH_PANEL_TEXTFIELD_HEIGHT - delta));
		}
		// Identifiers are 1-based and indexes 0-based: identifier 1 selects the first name and
		// identifier 2 the second. The listener is attached after the selection, so this initial
		// choice does not fire ClientsListActionListener.
		clientsList.setSelectedIndex(clientIdentifier - 1);
		clientsList.addActionListener(new ClientsListActionListener(clientsList));
		
		JPanel panel = new JPanel();
		// The panel is transparent so that the toolbar background shows through around the
		// selector.
		panel.setOpaque(false);
		panel.setLayout(new BorderLayout());
		
		// Only macOS gets an "Application" caption to the left of the selector; Windows gets a
		// 2-pixel vertical gap instead.
		if (platform.equalsIgnoreCase(Globals.MACOS))
		{
			JLabel description = new JLabel("Application", JLabel.CENTER);
			description.setFont(this.toolbarFont);
			description.setHorizontalTextPosition(JLabel.CENTER);
			description.setOpaque(false);
			description.setBackground(null);
			panel.add(description, BorderLayout.LINE_START);
		}
		else
		{
			((BorderLayout)panel.getLayout()).setVgap(2);
		}
		
		panel.add(clientsList, BorderLayout.CENTER);
		
		return panel;
	}
	
	/**
	 * Form the left side panel
	 * @param component
	 * @return
	 */
	protected JPanel initLeftSidePanel(JComponent component)
	{
		// init calls this with null, so the panel starts empty; rebuildLeftPane later adds the
		// groups list component, which goes to CENTER because that is BorderLayout's default when
		// no constraint is given.
		BorderLayout leftSidePanelLayout = new BorderLayout();
		JPanel leftSidePanel = new JPanel();
		leftSidePanel.setLayout(leftSidePanelLayout);
		leftSidePanelLayout.setVgap(0);
		
		if (component != null)
		{
			leftSidePanel.add(component, BorderLayout.CENTER);
		}
		
		return leftSidePanel;
	}
	
	/**
	 * Initialize and return split pane
	 * @param leftSidePanel
	 * @param rightSidePanel
	 * @return
	 */
	protected JSplitPane initBiggerSplitPane(String platform, JPanel leftSidePanel, JPanel rightSidePanel)
	{
		/**
		 * Create the split pane
		 */
		JSplitPane biggerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// A resize weight of 0.2 gives the left pane 20 percent of any extra width as the frame
		// grows and the accounts side the other 80 percent; the divider starts 180 pixels from the
		// left.
		biggerSplitPane.setResizeWeight(0.2);
		biggerSplitPane.setLeftComponent(leftSidePanel);
		biggerSplitPane.setRightComponent(rightSidePanel);
		biggerSplitPane.setDividerLocation(180);
		biggerSplitPane.setContinuousLayout(true);
		biggerSplitPane.setLocation(0, 0);		
		leftSidePanel.setBorder(BorderFactory.createEmptyBorder());
		rightSidePanel.setBorder(BorderFactory.createEmptyBorder());
		
		/**
		 * Plaf - dependent code divider code
		 */
		if (platform.equalsIgnoreCase(Globals.MACOS))
		{
			// macOS uses no border around the split pane; Windows gets a one-pixel light-gray line
			// above and below it.
			biggerSplitPane.setBorder(BorderFactory.createEmptyBorder());
		}
		else
		{
			biggerSplitPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.lightGray));
			
			try
			{
				// The system look and feel is reinstalled on Windows and the split pane colors are
				// written into its defaults table; a failure here is only logged, so startup
				// continues with the default colors.
				UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
				UIDefaults uidefs = UIManager.getLookAndFeelDefaults();
				uidefs.put( "SplitPane.background", new ColorUIResource( Color.lightGray ) );
				uidefs.put( "SplitPane.shadow", new ColorUIResource( Color.lightGray ) );
				uidefs.put( "SplitPane.darkShadow", new ColorUIResource( Color.lightGray ) );
				uidefs.put( "SplitPane.highlight", new ColorUIResource( Color.lightGray ) );
				uidefs.put( "SplitPane.dividerFocusColor", new ColorUIResource( Color.lightGray ) );
			}
			catch(Exception e)
			{
				Log.error("Error in QuickBackup.initBiggerSplitPane, Failed to set divider color in Windows.", e);
			}
		}
	
		// A 1-pixel divider, together with the borders set above, shows as a thin line that can
		// still be dragged.
		int dividerSize = 1;
		biggerSplitPane.setDividerSize(dividerSize);

		return biggerSplitPane;
	}
	
	/**
	 * Initialize the right side panel
	 * @return
	 */
	protected JPanel initRightSidePanel(JPanel accountsPanel, JPanel accountInfoPanel)
	{
		/**
		 * Summary panel
		 */
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// A resize weight of 1 gives all extra height to the accounts list on top, so the detail
		// panel below keeps its size as the window grows; the divider starts 250 pixels down.
		splitPane.setResizeWeight(1);
		splitPane.setTopComponent(accountsPanel);
		splitPane.setBottomComponent(accountInfoPanel);
		splitPane.setDividerLocation(250);
		splitPane.setBorder(null);
		splitPane.setContinuousLayout(true);	
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		
		int dividerSize = 1;
		splitPane.setDividerSize(dividerSize);
		
		BorderLayout rightSidePanelLayout = new BorderLayout();
		JPanel rightSidePanel = new JPanel();
		rightSidePanel.setLayout(rightSidePanelLayout);
		rightSidePanelLayout.setVgap(0);
		rightSidePanel.setBorder(BorderFactory.createEmptyBorder());
		rightSidePanel.add(splitPane, BorderLayout.CENTER);
		
		return rightSidePanel;
	}
	
	/**
	 * Returns either the unified macOS toolbar or a Swing JToolBar, typed as a plain JComponent so
	 * init can place either one at PAGE_START.
	 */
	protected JComponent initToolbar(String platform, JFrame owner, JComponent clientsSelectionPanel, JComponent searchPanel)
	{
		JComponent toolbar = null;
		
		if (Globals.MACOS.equalsIgnoreCase(platform))
		{
			toolbar = this.initToolbarMacOS(owner, clientsSelectionPanel, searchPanel);
		}
		else
		{
			toolbar = this.initToolbarWindows(owner, clientsSelectionPanel, searchPanel);
		}
		return toolbar;
	}
	
	/**
	 * Create and return top toolbar
	 * @param frame
	 * @param clientSelectionPanel
	 * @param searchPanel
	 * @return
	 */
	protected JComponent initToolbarMacOS(JFrame frame, JComponent clientSelectionPanel, JComponent searchPanel)
	{
		// Styles the whole frame's root pane, not just the toolbar, so this call changes the look
		// of the entire window.
		MacUtils.makeWindowLeopardStyle(frame.getRootPane());
		
		UnifiedToolBar toolBar = new UnifiedToolBar();
		toolBar.addComponentToLeft(clientSelectionPanel);
		toolBar.addComponentToRight(searchPanel);
		
		return toolBar.getComponent();
	}
	
	/**
	 * Create and return top toolbar
	 * @param frame
	 * @param clientSelectionPanel
	 * @param searchPanel
	 * @return
	 */
	protected JComponent initToolbarWindows(JFrame frame, JComponent clientSelectionPanel, JComponent searchPanel)
	{
		// The name passed here is the title the toolbar shows if it is floated off the frame.
		JToolBar toolBar = new JToolBar("iBackup ToolBar");
		
		/**
		 *  Create toolbar left panel
		 */
		int h = 22;
		// The selector panel is pinned to a height of 22 pixels and a width between 50 and 150
		// pixels; the search panel on the other edge keeps the 30-pixel preferred height set in
		// initSearchPanel.
		clientSelectionPanel.setSize(new Dimension(150, h));
		clientSelectionPanel.setPreferredSize(new Dimension(150, h));
		clientSelectionPanel.setMinimumSize(new Dimension(50, h));
		clientSelectionPanel.setMaximumSize(new Dimension(150, h));
		
		/**
		 * Create layout
		 */
		BorderLayout layout = new BorderLayout();
		
		/**
		 * Create main toolbar panel
		 */
		JPanel panel = new JPanel(layout);
		// LINE_START and LINE_END push the selector to the left edge and the search field to the
		// right, leaving the BorderLayout center empty.
		panel.add(clientSelectionPanel, BorderLayout.LINE_START);
		panel.add(searchPanel, BorderLayout.LINE_END);
		
		toolBar.add(panel);
		
		return toolBar; 
	}
	
	/**
	 * Initialize application GUI
	 * @param platform
	 * @param clientIdentifier
	 * @throws Exception
	 */
	public void init(String platform, int clientIdentifier) throws Exception	 
	{
		/**
		 * If platform id does not exist only base init that on a best-guess basis!
		 */
		if (platform == null)
		{
			// Falls back to the Windows setup and shows an error dialog; the constructor already
			// rejects null, so this branch is reached only when init is called directly.
			platform = Globals.WINDOWS;
			UIToolKit.showErrorDialog("Unknown platform! Reverting to default platform.");
		}
				
		/**
		 * Platform-specific initialization
		 */
		if (Globals.MACOS.equals(platform))
		{
			// The match is exact and case-sensitive: any other string takes the Windows path here.
			this.initPlatformMACOS();
		}
		else
		{
			this.initPlatformWINDOWS();			
		}
		
		/**
		 * Exit the application when the frame is closed
		 */
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		/**
		 * LEFT SIDE COMPONENTS
		 */
		
		/**
		 * Lists panels and scrollers and split pane
		 */
		this.groupsListWrapper = null;
		// groupsListWrapper is cleared and the left panel is built empty; the groups list is added
		// only later, when the client-identifier notification reaches rebuildLeftPane.
		this.leftSidePanel = initLeftSidePanel(null);

		/**
		 * Accounts panel
		 */
		JPanel accountsPanel = initAccountsPanel(platform);
		
		/**
		 * Details panel on the info screen
		 */
		DetailInfoPanel accountInfoPanel = new DetailInfoPanel(platform, this.normalFont);
		
		/**
		 * Right side panel
		 */
		JPanel rightSidePanel = initRightSidePanel(accountsPanel, accountInfoPanel);
		
		/**
		 * Our split pane
		 */
		JSplitPane biggerSplitPane = initBiggerSplitPane(platform, leftSidePanel, rightSidePanel);
		
		/**
		 * TOOLBAR
		 */

		/**
		 * Apps selection combobox
		 */
		JPanel clientsSelectionPanel = initClientsSelectionPanel(platform, clientIdentifier);

		/**
		 * Search panel on top right
		 */
		JComponent searchPanel = initSearchPanel(platform, clientIdentifier, Globals.groupIdentifierAtStartup);
		
		/**
		 * Toolbar
		 */
		JComponent toolBar = initToolbar(platform, this, clientsSelectionPanel, searchPanel);

		/**
		 * STATUS BAR
		 */
		JComponent statusBar = initStatusBar(platform, clientIdentifier);
		
		/**
		 * Title and icon
		 */
		initTitleAndIcon();
		
		/**
		 * Main frame layout
		 */
		BorderLayout frameLayout = new BorderLayout();
		// Zero gaps let the toolbar, the split pane and the status bar touch; the split pane in
		// CENTER takes all the remaining space.
		frameLayout.setHgap(0);
		frameLayout.setVgap(0);
		
		getContentPane().setLayout(frameLayout);
		getContentPane().add(toolBar, BorderLayout.PAGE_START);
		getContentPane().add(biggerSplitPane, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.PAGE_END);
		
		/**
		 * Let this window display last saved size and location for the current platform
		 */
		WindowSaver.loadMainFrameSizeAndLocation(this);
	
		/**
		 * This listener will capture window events from all opened windows
		 */
		Toolkit.getDefaultToolkit().addAWTEventListener(WindowSaver.getInstance(),AWTEvent.WINDOW_EVENT_MASK);

		/**
		 * The progress indicator
		 */
		this.progressPanel = new InfiniteProgressPanel2();
		// The progress panel becomes the frame's glass pane, the layer drawn over the content
		// pane; startOperation and stopOperation drive it.
		this.setGlassPane(progressPanel);
		
		/**
		 * The refresh timer
		 */
		this.refreshTimer = new Timer(5000, new IPAddressActionListener());
		// A Swing Timer fires every 5000 ms, that is every five seconds, on the event dispatch
		// thread and runs IPAddressActionListener each time; quit() ends the JVM without stopping
		// it.
		this.refreshTimer.start();
		
		/**
		 * Window listener
		 */
		this.addWindowListener(new WindowAdapter() {
			@Override
            public void windowOpened(WindowEvent e) {
				
            }
		});
		
		/**
		 * Listen to property changes
		 */
		NotificationCenter.getInstance().addPropertyChangeListener(NotificationCenter.currentClientIdentifier, this);
		
		/**
		 * Make mainframe visible
		 */
		this.setVisible(true);
			
		/**
		 * Force toolbar and status bar repaint
		 */
		toolBar.repaint(0);
		// Both bars are repainted with zero delay right after setVisible, so they draw with the
		// final layout.
		statusBar.repaint(0);
		
		/**
		 * Instantiate and start invoking the runnable
		 */
		Runnable starter = new Runnable() {
			public void run() {
				// Queued until after the frame is shown, so any notification this call fires
				// reaches the listener registered above while the window is visible.
				// clientIdentifier here is the method parameter, which shadows the field, so the
				// startup value is used even if the field changes first.
				Session.getInstance().setClientIdentifier(clientIdentifier, true);
			}
		};		
		SwingUtilities.invokeLater(starter);
	}
	
	/**
	 * Starts from the Globals default, overrides it with the saved preference when one exists, and
	 * finally accepts only the two known app identifiers. For example, a stored value of 7, or a
	 * non-numeric string that makes parseInt throw, both end at the default; a missing preference
	 * (null) skips parsing entirely.
	 */
	protected int getClientIdentifierAtStartup()
	{
		int lastClientIdentifier = Globals.clientIdentifierAtStartup;
		
		try
		{
			String lastUsed = com.pelvavik.ibackup.app.Application.getInstance().getPrefsValue(Globals.PrefsLastUsedClientIdentifier);
			// Try to set the correct value
			if (lastUsed != null)
			{
				lastClientIdentifier = Integer.parseInt(lastUsed);
			}
		}
		catch(Exception e)
		{
			Log.error("Error in QuickBackup.getClientIdentifierAtStartup.", e);
		}
	
		// The range check runs after the catch, so it also covers a value that parsed as a number
		// but names no known app.
		if (lastClientIdentifier != Globals.clientIdentifierAccounts && lastClientIdentifier != Globals.clientIdentifierDataTap)
		{
			lastClientIdentifier = Globals.clientIdentifierAtStartup;
		}

		return lastClientIdentifier;
	}
	
	/**
	 * Shows the progress indicator with a default "Synchronizing..." message; it does nothing
	 * before init creates the panel.
	 */
	public void startOperation()
	{
		if (this.progressPanel != null)
		{
			this.progressPanel.setText("Synchronizing...");
			this.progressPanel.start();
		}
	}

	/**
	 * Same as startOperation() but with text supplied by the caller.
	 */
	public void startOperation(String text)
	{
		if (this.progressPanel != null)
		{
			this.progressPanel.setText(text);
			this.progressPanel.start();
		}
	}

	/**
	 * Changes only the text of the indicator; it does not start it.
	 */
	public void setOperationMessage(String msg)
	{
		if (this.progressPanel != null)
		{
			this.progressPanel.setText(msg);
		}
	}
	
	/**
	 * Announces completion through two notifications, then stops the indicator in finally, so the
	 * overlay is removed even if a listener throws.
	 */
	public void stopOperation(int clientIdentifier)
	{
		try
		{
			NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.updateStatusMessage, null, "Operation completed, refreshing...");
			// An operation that ended before it named its client (0) leaves the app that is shown;
			// client 0 would empty the app selector and fail the groups pane.
			NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.operationCompleted, null, clientIdentifier != 0 ? clientIdentifier : Session.getInstance().getClientIdentifier());
		}
		catch(Exception ex)
		{
			Log.error("Error in QuickBackup.stopOperation", ex);
		}
		finally
		{
			if (this.progressPanel != null)
			{
				this.progressPanel.stop();
			}			
		}
	}
	
	
	/**
	 * Show about box
	 * @throws Exception
	 */
	public void about() throws Exception
	{
		// Creates one AboutBox lazily and reuses it; resizability is reset before each showing.
		if (this.aboutBox == null)
		{
			this.aboutBox = new AboutBox();
		}
		this.aboutBox.setResizable(false);
		this.aboutBox.setVisible(true);
	}
	
	/**
	 * Show preferences pane
	 */
	public void preferences()
	{
		try
		{
			// Creates one PrefPane lazily and reuses it; any exception from creating or showing it
			// becomes an error dialog.
			if (this.prefs == null)
			{
				this.prefs = new PrefPane();
			}
			this.prefs.setResizable(false);
			this.prefs.setVisible(true);
		}
		catch(Exception ex)
		{
			UIToolKit.showErrorDialog(ex.getMessage());
		}
	}
	
	/**
	 * Exit application
	 */
	public void quit()
	{
		try
		{
			// When the session is already busy, saving is skipped but the application still exits,
			// because System.exit sits in finally.
			if (!Session.getInstance().isApplicationBusy())
			{
				// Marks the session busy with a "closing" reason before saving, so a repeated call
				// skips the save and goes straight to exit.
				Session.getInstance().setApplicationBusy(true, "closing");
				
				// Save window position...
				WindowSaver.saveMainFramePrefs(this);
				// Stores the session's current client identifier alongside the frame's size and
				// position.
				WindowSaver.saveCurrentClient(Session.getInstance().getClientIdentifier());
			}
		}
		catch(Exception ex)
		{
			Log.error("Exception in QuickBackup.quit() while saving window state.", ex);
		}
		finally
		{
			System.exit(0);			
		}
	}
		
	/**
	 * 
	 *
	 *
	 * Actions
	 *
	 *
	 */
	
	/**
	 * CLOSE / QUIT
	 *
	 */
	public class closeActionClass extends AbstractAction
	{
		/**
		 * The keystroke stored under ACCELERATOR_KEY is what a JMenuItem built from this action
		 * shows and responds to.
		 */
		public closeActionClass(String text, KeyStroke shortcut) {
			super(text);
	        putValue(ACCELERATOR_KEY, shortcut);
		}

	    public void actionPerformed(ActionEvent e) {
	    	QuickBackup.this.quit();
	    }
	}
	
	/**
	 * IMPORT
	 *
	 *
	 */
	public class importActionClass extends AbstractAction
	{
		/**
		 * init passes the frame itself here, so this holds the same object as QuickBackup.this; it
		 * is handed to ImportBridge as the owning frame.
		 */
		protected QuickBackup mainFrame;
		
		public importActionClass(String text, QuickBackup mainFrame) 
	    {
	        super(text);
	        this.mainFrame = mainFrame;
	    }
	    
	    public void actionPerformed(ActionEvent e) 
	    {
	    	try
	    	{
	    		// The import uses the frame's clientIdentifier field and shares the glass-pane
	    		// progress panel with the bridge; any error creating or starting the bridge
	    		// surfaces as a dialog.
	    		ImportBridge bridge = ImportBridge.create(this.mainFrame, QuickBackup.this.clientIdentifier, QuickBackup.this.progressPanel);
	    		bridge.start();
	    	}
	    	catch(Exception ex)
	    	{
	    		UIToolKit.showErrorDialog("Ooops... could not import data. " + ex.getMessage());
	    	}
	    }
	}
	
	/**
	 * EXPORT
	 *
	 *
	 */
	public class exportActionClass extends AbstractAction
	{
		/**
		 * init passes the frame itself here, so this holds the same object as QuickBackup.this; it
		 * is passed on to ExportBridge.
		 */
		protected QuickBackup mainFrame; 
		
	    public exportActionClass(String text, QuickBackup mainFrame) 
	    {
	        super(text);
	        this.mainFrame = mainFrame;
	    }
	    
	    public void actionPerformed(ActionEvent e) 
	    {
			/**
			 * Which selection?
			 */
	    	ExportSelection selection = new ExportSelection();
			// The selection takes its client, group and account from the Session, while the bridge
			// below is created with the frame's clientIdentifier field. No exception is caught
			// here, so any failure propagates to the event dispatch thread.
			selection.setClientIdentifier(Session.getInstance().getClientIdentifier());
			selection.setGroup(Session.getInstance().getSelectedEntities().getGroup());
			selection.setAccount(Session.getInstance().getSelectedEntities().getAccount());

			ExportBridge bridge = ExportBridge.createExportBridge(QuickBackup.this.clientIdentifier, mainFrame);
			bridge.exportToFile(selection);
	    }
	}
	
	/**
	 * SAVE
	 *
	 *
	 */
	public class saveActionClass extends AbstractAction
	{
	    public saveActionClass(String text, KeyStroke shortcut) {
	        super(text);
	        putValue(ACCELERATOR_KEY, shortcut);
	    }
	    
	    public void actionPerformed(ActionEvent e) {
	    }
	}
	
	/**
	 * SAVE AS
	 *
	 *
	 */
	public class saveAsActionClass extends AbstractAction
	{
	    public saveAsActionClass(String text) {
	        super(text);
	    }
	    public void actionPerformed(ActionEvent e) {
	    }
	}

	
	/**
	 * UNDO
	 *
	 *
	 */
	public class undoActionClass extends AbstractAction
	{
	    public undoActionClass(String text, KeyStroke shortcut) {
	        super(text);
	        putValue(ACCELERATOR_KEY, shortcut);
	    }
	    public void actionPerformed(ActionEvent e)
	    {
	    }
	}
	
	/**
	 * CUT
	 *
	 *
	 */
	public class cutActionClass extends AbstractAction
	{
	    public cutActionClass(String text, KeyStroke shortcut) {
	        super(text);
	        putValue(ACCELERATOR_KEY, shortcut);
	    }
	    
	    public void actionPerformed(ActionEvent e) {
	    }
	}

	/**
	 * COPY
	 *
	 *
	 */
	public class copyActionClass extends AbstractAction
	{
	    public copyActionClass(String text, KeyStroke shortcut) {
	        super(text);
	        putValue(ACCELERATOR_KEY, shortcut);
	    }
	    
	    public void actionPerformed(ActionEvent e) 
	    {
			// Copies the session's clipboard data, the same text as the Command-C binding on the
			// accounts list, not the selection of whichever component has focus.
			String value = Session.getInstance().getClipboardData();
			UIToolKit.copyToClipboard(value);
	    }
	}

	/**
	 * PASTE
	 *
	 *
	 */
	public class pasteActionClass extends AbstractAction
	{
	    public pasteActionClass(String text, KeyStroke shortcut) {
	        super(text);
	        putValue(ACCELERATOR_KEY, shortcut);
	    }
	    
	    public void actionPerformed(ActionEvent e) {
	    }
	}
	
	/**
	 * CLEAR
	 *
	 *
	 */
	public class clearActionClass extends AbstractAction
	{
	    public clearActionClass(String text) {
	        super(text);
	    }
	    
	    public void actionPerformed(ActionEvent e) {
	    }
	}

	/**
	 * SELECT ALL
	 *
	 *
	 */
	public class selectAllActionClass extends AbstractAction
	{
	    public selectAllActionClass(String text, KeyStroke shortcut) {
	        super(text);
	        putValue(ACCELERATOR_KEY, shortcut);
	    }
	    
	    public void actionPerformed(ActionEvent e) {
	    }
	}

	/**
	 * ON-LINE HELP
	 *
	 *
	 */
	public class onlineHelpActionClass extends AbstractAction
	{
		public onlineHelpActionClass(String text) {
			super(text);
		}
		
		public void actionPerformed(ActionEvent e) 
		{
			// Chooses how to open the help URL from the os.name property: on Mac it calls
			// FileManager.openURL through reflection, so there is no compile-time dependency on
			// that class; on Windows it starts rundll32 with the URL; any other system gets a
			// message dialog.
			String errMsg = "Error attempting to launch web browser";
			try
			{
				String osName = System.getProperty("os.name");
				String url = Globals.helpFileUrl;
				if (osName.startsWith("Mac"))
				{
					Class fileMgr = Class.forName("com.apple.eio.FileManager");
					Method openURL = fileMgr.getDeclaredMethod("openURL", String.class);
					// openURL is a static method, hence the null target object.
					openURL.invoke(null, url);
				}
				else if (osName.startsWith("Windows"))
				{
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
				}
				else
				{
					UIToolKit.showMessageDialog("Unsupported OS", "This operating system is not supported.");
				} 
			}
			catch(Exception ex)
			{
				// Any failure, including a missing FileManager class or method, is logged and then
				// shown with its localized message.
				Log.error("Error in QuickBackup.actionPerformed.", ex);
				JOptionPane.showMessageDialog(null, errMsg + ":\n" + ex.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * ABOUT
	 *
	 *
	 */
	public class aboutActionClass extends AbstractAction
	{
		public aboutActionClass(String text) {
			super(text);
		}

		public void actionPerformed(ActionEvent e) 
		{
			try
			{
				if (QuickBackup.this.aboutBox == null)
				{
					QuickBackup.this.aboutBox = new AboutBox();
				}
				QuickBackup.this.about();
			}
			catch (Exception ex) 
			{
				UIToolKit.showErrorDialog(ex.getMessage());
			}
		}
	}

	/**
	 * PREFERENCES
	 *
	 *
	 */
	public class prefsActionClass extends AbstractAction
	{
		public prefsActionClass(String text) {
			super(text);
		}

		public void actionPerformed(ActionEvent e) 
		{
			try
			{
				if (QuickBackup.this.prefs != null)
				{
					QuickBackup.this.prefs = new PrefPane();
				}
				QuickBackup.this.preferences();
			}
			catch (Exception ex) 
			{
				UIToolKit.showErrorDialog(ex.getMessage());
			}
		}
	}

	/**
	 * SUBMIT BUGS AND ISSUES
	 *
	 *
	 */
	public class submitBugActionClass extends AbstractAction
	{
		public submitBugActionClass(String text) {
			super(text);
		}
		
		public void actionPerformed(ActionEvent e) 
		{
			// Only shows a message dialog; nothing is sent from the application.
			UIToolKit.showMessageDialog("Submit Issue or Bug", "Please write to support@helpdesk.example with a description of the bug you've found. " +
					"Thanks for helping us improve this product!");
		}
	}

	/**
	 * INSERT NEW RECORD INTO CURRENT GROUP
	 *
	 *
	 */
	public class insertRecordActionClass extends AbstractAction implements NotificationSource
	{
		public insertRecordActionClass(String text, KeyStroke shortcut) {
			super(text);
			putValue(ACCELERATOR_KEY, shortcut);
		}
		
		public void actionPerformed(ActionEvent e) 
		{
			// A new DataTapApp is created for each invocation; this method does not check
			// clientIdentifier itself, and rebuildLeftPane disables the action for other clients.
			DataTapApp app = new DataTapApp();
			
			// Needs a selected group from the current groups list wrapper; with no wrapper yet, or
			// no group selected, the user gets the "No form selected" prompt.
			String groupIdentifier = QuickBackup.this.groupsListWrapper != null ? QuickBackup.this.groupsListWrapper.getSelectedGroupIdentifier() : null;			
			
			if (groupIdentifier != null)
			{
				/**
				 * Invoke the method to insert an empty record from the current template
				 * and if all goes well refresh the accounts list (to reflect the changes)
				 */
				AccountData account = app.insertEmptyRecordFromTemplate(groupIdentifier);
				// A null record from insertEmptyRecordFromTemplate counts as failure; on success
				// refreshAccountsList is fired with this action as the source so listeners reload
				// the accounts list.
				if (account != null)
				{
					NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.refreshAccountsList, null, null);
				}
				else
				{
					// Display an alert
					UIToolKit.showErrorDialog("Cannot create new records.");
				}
			}
			else
			{
				// Display an alert
				UIToolKit.showMessageDialog("No form selected", "No form currently selected, select \na form and repeat command.");
			}
		}

		/**
		 * Identifies this action as the source of the refresh notifications it fires.
		 */
		public String getNotificationSourceId() {
			return "insertRecordActionClass";
		}
	}

	/**
	 * DELETE CURRENT ACCOUNT
	 *
	 *
	 */
	public class deleteRecordActionClass extends AbstractAction implements NotificationSource
	{
		public deleteRecordActionClass(String text) {
			super(text);
		}
		
		public void actionPerformed(ActionEvent e) 
		{
			try
			{
				// An index of -1 means no row is selected, and then nothing happens.
				int index = QuickBackup.this.accountsList.getSelectedIndex();
				if (index >= 0)
				{
					// The cast expects the AccountsListModel installed in initAccountsPanel; any
					// other model throws ClassCastException, which the catch below reports as a
					// delete error.
					AccountsListModel model = (AccountsListModel)QuickBackup.this.accountsList.getModel();
					if (model != null)
					{
						AccountData selectedAccount = model.getAccountDataAt(index);
						if (selectedAccount != null)
						{
							DataTapApp app = new DataTapApp();
							// Deletion uses the frame's clientIdentifier, kept current by
							// propertyChange, and the account's own identifier. A nonzero return
							// counts as success and refreshes the list; zero leaves the list as it
							// is with no message.
							int ret = app.deleteAccountAndFields(QuickBackup.this.clientIdentifier, selectedAccount.getIdentifier());
							if (ret != 0)
							{
								NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.refreshAccountsList, null, null);
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				UIToolKit.showErrorDialog("Could not delete record. " + ex.getMessage());
			}				
		}

		public String getNotificationSourceId() {
			return "deleteRecordActionClass";
		}
	}
	
	/**
	 * PROPERTY CHANGE LISTENER
	 *
	 *
	 */
	
	/**
	 * Handle change notifications
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Every event is logged at debug level, but only currentClientIdentifier is acted on.
		Log.debug("GroupsListModel.propertyChange(" + evt.getPropertyName() +")...");
		
		if (evt.getPropertyName().equals(NotificationCenter.currentClientIdentifier))
		{
			// Set status message to empty
			NotificationCenter.getInstance().firePropertyChange(this, NotificationCenter.updateStatusMessage, null, "");

			// The new value must be an Integer; a null new value would throw NullPointerException
			// when unboxed, after the status message has already been cleared and before the pane
			// is rebuilt.
			this.clientIdentifier = (Integer)evt.getNewValue();
			this.rebuildLeftPane();
		}
	}

	/**
	 * Removes the current groups list component synchronously, then queues five event-thread tasks
	 * that create the wrapper for the new client, set both record actions, add the new component
	 * and revalidate. An identifier of 0 raises IllegalStateException, which the catch turns into
	 * a log entry and an error dialog, leaving the old pane in place.
	 */
	protected void rebuildLeftPane()
	{
		try
		{
			if (this.clientIdentifier == 0)
			{
				throw new IllegalStateException("Client identifier not set to a valid app!");
			}
			else
			{
				if (this.groupsListWrapper != null)
				{
					if (this.groupsListWrapper.getComponent() != null)
					{
						// release() runs only after the component has left the panel, so the old
						// wrapper is never released while it is still displayed.
						this.leftSidePanel.remove(this.groupsListWrapper.getComponent());
						this.groupsListWrapper.release();
					}
				}
			
				// The five runnables below are queued on the event dispatch thread and run in the
				// order they are posted, so the new wrapper is created before the fourth one adds its
				// component and before the panel is revalidated. Each runnable reads
				// clientIdentifier and platform when it runs, not when it is posted.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try
						{
							// A sync that switches the app rebuilds twice in a row: the wrapper that
							// the rebuild queued before this one has added by now goes first.
							if (QuickBackup.this.groupsListWrapper != null && QuickBackup.this.groupsListWrapper.getComponent() != null)
							{
								QuickBackup.this.leftSidePanel.remove(QuickBackup.this.groupsListWrapper.getComponent());
								QuickBackup.this.groupsListWrapper.release();
							}
							// If createWrapper throws, groupsListWrapper is not reassigned, the
							// error is only logged, and the later tasks still run.
							QuickBackup.this.groupsListWrapper = GroupsListWrapper.createWrapper(platform, clientIdentifier);
						}
						catch(Exception e)
						{
							Log.error("Error while invoking GroupsListWrapper.createWrapper()", e);
						}
					}
				});

				// Both record actions are enabled only for clientIdentifierDataTap and disabled
				// for every other client; through their menu items the change also shows in the
				// Data menu.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Enable/disable actions
						QuickBackup.this.insertRecordAction.setEnabled(clientIdentifier == Globals.clientIdentifierDataTap);
					}
				});
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Enable/disable actions
						QuickBackup.this.deleteRecordAction.setEnabled(clientIdentifier == Globals.clientIdentifierDataTap);
					}
				});
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// No constraint is given, so BorderLayout places the groups component in
						// CENTER, where it fills the left panel.
						QuickBackup.this.leftSidePanel.add(QuickBackup.this.groupsListWrapper.getComponent());
					}
				});
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// revalidate is queued last, so layout runs after the new component is in
						// place.
						QuickBackup.this.leftSidePanel.revalidate(); 
					}
				});
			}
		}
		catch(Exception ex)
		{
			// Only exceptions thrown before the tasks are queued, such as the 0 check or the
			// synchronous removal, land here; failures inside the queued tasks happen later on the
			// event thread and do not reach this handler.
			Log.error("Failure in QuickBackup.rebuildLeftPane", ex);
			UIToolKit.showErrorDialog("Ooops... An error occurred, please write to support@helpdesk.example quoting " +
				"error code B9413. Thanks for helping us improve this application.");
		}
	}

}
