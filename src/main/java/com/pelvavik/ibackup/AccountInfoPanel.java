/*
 * Displays one account's fields as an HTML table in a read-only editor pane, under a header strip
 * that holds the account name and an eye button. The panel keeps a client/account pair and a hide
 * flag, which change only through the NotificationCenter events that init registers for. Each
 * event triggers reloadData, which fetches the account from the Application singleton and replaces
 * the pane's whole text. For the accounts client with hiding on, every value is masked and a hint
 * row is appended; otherwise values are HTML-escaped. Load failures are rendered as an HTML error
 * message in the same pane instead of being thrown.
 */
package com.pelvavik.ibackup;

import com.explodingpixels.macwidgets.MacWidgetFactory;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.entities.AccountData;
import com.pelvavik.ibackup.entities.AccountField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.lang.StringEscapeUtils;

/**
 *	AccountInfoPanel
 */
@SuppressWarnings("serial")
public class AccountInfoPanel extends JPanel implements PropertyChangeListener
{

    /** When true, field values of accounts of the accounts client are hidden. */
    protected boolean hideData = true;
    
    /** Tells which client data we are displaying */
    protected int clientIdentifier;
    
    /** Tells which account of a given client we are  displaying */
    protected int accountIdentifier;
    
    /**
     * Header label; its text is set to the account name on each successful reload and cleared when
     * no account is found.
     */
    private JLabel accountNameLabel;
    private JEditorPane accountInfoPane;
    
    private Font largeFont;
    private String platform;
    /**
     * Shown only while an account of the accounts client is displayed; reloadData toggles it on
     * every reload.
     */
    protected ImageButton hideShowButton;
    
    /**
     * The platform string is compared with Globals.MACOS to choose the Mac header label and stripe
     * colour; a null font or platform fails before any component is built.
     */
    public AccountInfoPanel(String platform, Font font) throws Exception
	{
		super();
        if(font == null) {
            throw new IllegalArgumentException("Invalid argument font.");            
        }

        if(platform == null) {
            throw new IllegalArgumentException("Invalid argument platform.");            
        }
        
        this.largeFont = font;
        this.platform = platform;
		this.init();
	}
		
	protected void init() throws Exception 
	{
        // Create account info panel as a pane
        accountInfoPane = new JEditorPane("text/html", "");
        // Read-only so the generated HTML cannot be edited by the user; reloadData replaces the
        // whole document through setText.
        accountInfoPane.setEditable(false);

        accountInfoPane.setPreferredSize(new Dimension(150, 200));
        accountInfoPane.setMinimumSize(new Dimension(50,50));

        JScrollPane accountInfoScroller = new JScrollPane(accountInfoPane);
        accountInfoScroller.setPreferredSize(new Dimension(150, 300));
        accountInfoScroller.setMinimumSize(new Dimension(50,50));
             
		// Create the panel header containing account name
        if(platform.equals(Globals.MACOS)) {
            // The initial text is a placeholder; reloadData overwrites it once an account is
            // loaded.
            accountNameLabel = MacWidgetFactory.createEmphasizedLabel("IP Address");
		} else {
			accountNameLabel = new JLabel();
            accountNameLabel.setForeground(Color.darkGray);
		}
        
        accountNameLabel.setBorder(BorderFactory.createEmptyBorder());
        accountInfoPane.setBorder(BorderFactory.createEmptyBorder());
        accountInfoScroller.setBorder(BorderFactory.createEmptyBorder());
        this.setBorder(BorderFactory.createEmptyBorder());

        accountNameLabel.setFont(this.largeFont);
		// The panel has not been laid out yet, so getWidth() is 0 here; the CENTER slot of the
		// header's BorderLayout stretches the label anyway.
		accountNameLabel.setSize(getWidth(), 28);
		accountNameLabel.setLocation(new Point(10, 0));
		JPanel accountNamePanel = new JPanel();
		BorderLayout accountNamePanelLayout = new BorderLayout(5,5);
		accountNamePanel.setLayout(accountNamePanelLayout);
		accountNamePanel.add(Box.createVerticalStrut(4), BorderLayout.PAGE_START);
		accountNamePanel.add(Box.createHorizontalStrut(1), BorderLayout.LINE_START);
		accountNamePanel.add(accountNameLabel, BorderLayout.CENTER);
		accountNamePanel.add(Box.createVerticalStrut(2), BorderLayout.PAGE_END);	
        
		// Add hide/show button
        URL imgEyeOpenUrl = getClass().getClassLoader().getResource(Globals.IMG_EYE_OPEN_ICON);
        hideShowButton = new ImageButton(imgEyeOpenUrl);
        // Hidden until reloadData shows an account of the accounts client, the only case where
        // masking applies.
        hideShowButton.setVisible(false);
        hideShowButton.addActionListener(new ShowHideButtonActionListener(this, hideShowButton));
        hideShowButton.setToolTipText(Globals.HIDE_SHOW_FIELDS_TOOLTIP);
        hideShowButton.setOpaque(false);
        JPanel hideShowButtonPanel = new JPanel();
        BoxLayout hideShowButtonPanelLayout = new BoxLayout(hideShowButtonPanel, BoxLayout.LINE_AXIS);
        hideShowButtonPanel.setLayout(hideShowButtonPanelLayout);
        hideShowButtonPanel.setOpaque(false);
        hideShowButtonPanel.add(hideShowButton);
        hideShowButtonPanel.add(Box.createHorizontalStrut(5));
        accountNamePanel.add(hideShowButtonPanel, BorderLayout.LINE_END);
        
		accountNamePanel.setBackground(new Color(220, 220, 220));
		if(platform.equals(Globals.MACOS)) {
			accountNamePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));
		} else {
			accountNamePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));
		}            
		// The width is also 0 at this point; only the height of 40 matters, since
		// BorderLayout.PAGE_START keeps the preferred height and fills the width.
		accountNamePanel.setSize(this.getSize().width, 40);
		accountNamePanel.setMinimumSize(new Dimension(this.getSize().width, 40));
		accountNamePanel.setPreferredSize(new Dimension(this.getSize().width, 40));

		BorderLayout bottomContainerLayout = new BorderLayout();
		this.setLayout(bottomContainerLayout);

		// Panel composition
		this.add(accountNamePanel, BorderLayout.PAGE_START);
		this.add(accountInfoScroller, BorderLayout.CENTER);
        
        // Register for notification of filter changes and of hide/show data changes.
        NotificationCenter nc = NotificationCenter.getInstance();
        // Registration comes last, after every component exists, because a notification calls
        // reloadData, which uses the label, the button and the pane.
        nc.addPropertyChangeListener(NotificationCenter.accountInfoPanelFilter, this);
        nc.addPropertyChangeListener(NotificationCenter.accountInfoPanelHidesData, this);
	}

	//
	// PropertyChangeListener implementation
	//
	
	public void propertyChange(PropertyChangeEvent evt)
	{
        // Any other property name reaching this listener is ignored.
        if(evt.getPropertyName().equals(NotificationCenter.accountInfoPanelFilter))
        {
            AccountInfoPanelFilter filter = (AccountInfoPanelFilter)evt.getNewValue();
            // A null filter is ignored, so the previously displayed account stays selected.
            if(filter != null) 
            {
                this.clientIdentifier = filter.getClientIdentifier();
                this.accountIdentifier = filter.getAccountIdentifier();
                reloadData();
            }             
        }
        else if(evt.getPropertyName().equals(NotificationCenter.accountInfoPanelHidesData))
        {
            // The new value is unboxed, so a notification posted with a null value would throw
            // NullPointerException here.
            hideData = (Boolean)evt.getNewValue();
            reloadData();
        }
	}

    // 
    // Data access implementation
    //    

	/**
     *  Reloads data using the HTML JEditorPane
     */        
    protected void reloadData()
    {
        String text = "";
        
        try 
        {
            // Uses both identifiers as last set by a filter notification; before any filter
            // arrives both are 0.
            AccountData accountData = Application.getInstance().getAccountWithFields(clientIdentifier, accountIdentifier);
            if(accountData != null) 
            {   
                text = getAccountFieldsAsHtml(accountData);
                this.accountNameLabel.setText(accountData.getName());
                // The eye button is offered only for the accounts client; for other clients values
                // are always shown in clear.
                this.hideShowButton.setVisible(Globals.clientIdentifierAccounts == clientIdentifier);
            }
            else 
            {
                // No matching account: the header is blanked and the pane receives an empty
                // string.
                this.accountNameLabel.setText("");
                this.hideShowButton.setVisible(false);
            }
        } 
        catch (Exception ex) 
        {
            // On failure the header label and button keep their previous state and only the pane
            // shows the error; a null exception message is appended as the text "null".
            text = getErrorMessageAsHtml(
                            "Ooops... an error occurred!", 
                            "Please copy and paste the content of this message into an e-mail and send it to support@vendor.example. Thank you for helping us improving this application.",
                            ex.getMessage());
        }
        accountInfoPane.setText(text);       
    }

    /**
     * Produces three stacked divs, with the title on grey, the message on white and the detail on
     * grey; none of the arguments are escaped, so they are inserted as raw HTML.
     */
    protected String getErrorMessageAsHtml(String title, String msg, String detail)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<div style=\"width:100%; background-color:#DDDDDD; margin:0px; font-size:14px; font-family:Sans-Serif;\">");
        sb.append("<p>");
        sb.append(title);
        sb.append("</p>");
        sb.append("</div>");
        sb.append("<div style=\"width:100%; background-color:white; margin:0px; font-size:10px; font-family:Sans-Serif;\">");
        sb.append("<p>");
        sb.append(msg);
        sb.append("</p>");        
        sb.append("</div>");
        sb.append("<div style=\"width:100%; background-color:#DDDDDD; margin:0px; font-size:10px; font-family:Sans-Serif;\">");
        sb.append("<p>");
        sb.append(detail);
        sb.append("</p>");        
        sb.append("</div>");
        return sb.toString();        
    }

    protected String getAccountFieldsAsHtml(AccountData accountData) throws Exception
    {
        StringBuffer sb = new StringBuffer();
	    String lightTextColor = "#585858";
	    String color1 = "#FFFFFF";
	    String color2 = "#DDDDDD";
        // On Mac the alternate rows use a bluish stripe instead of grey.
        if(this.platform.equals(Globals.MACOS)) {
            color2 = "#e2e8f2";
        }

        sb.append("<html>");
        sb.append("<head>");
        String meta = "";
        sb.append(meta);
        sb.append("</head>");	
        sb.append("<body>");
		// A null account produces only an empty html/body shell.
		if(accountData != null)
		{
			sb.append("<div style=\"width:100%; background-color:#969696; margin:0px; font-size:10px; font-family:Sans-Serif;\">");
			sb.append("<div style=\"width:100%; background-color:#CCCCCC;\">");
			sb.append("<table width='100%' cellspacing='0px' border='0px'>");
			List<AccountField> fields = accountData.getFields();
			// A null field list yields an empty table, while an empty list yields one explanatory
			// row.
			if(fields != null)
			{
                // Starts true and is flipped before each row, so rows alternate starting with
                // color1: three fields give white, color2, white.
                boolean alternate = true;
				if(fields.size() == 0)
				{
					sb.append("<tr bgcolor='" + color1 + "'>");
					sb.append("<td colspan='2'><font color=\"" + lightTextColor + "\">This account contains no fields.</font></td>");
					sb.append("</tr>");
				}
				else
				{
					String color = color1;

					for(AccountField f : fields) 
					{
                        // Show or hide data according to client identifier and hidden flag
                        String fieldValue = null;
                        // Masking replaces every value with the same fixed string, so the value
                        // length is not revealed; the type column is still shown.
                        if(clientIdentifier == Globals.clientIdentifierAccounts && hideData) {
                            fieldValue = "******";
                        } else {
                            // Field values may contain characters that would be considered 
                            // html tags (e.g. "<"), so the value is escaped.
                            // Dependency: apache.commons.lang 
                            fieldValue = StringEscapeUtils.escapeHtml(f.getValue());                            
                        }
                        
                        alternate = ! alternate;
                        color = alternate ? color2 : color1;
                        sb.append("<tr bgcolor='" + color + "'>");
                        // The field type is inserted unescaped, unlike the value.
                        sb.append("<td><font color=\"" + lightTextColor + "\">" + f.getType() + "</font></td><td>" + fieldValue + "</td>");
                        sb.append("</tr>");
					}	// for on fields 

                    // The hint row continues the same alternation, so after three fields it takes
                    // color2.
                    if(clientIdentifier == Globals.clientIdentifierAccounts && hideData) {
                        alternate = ! alternate;
                        color = alternate ? color2 : color1;
                        sb.append("<tr bgcolor='" + color + "'>");
                        sb.append("<td colspan='2'><font color=\"" + lightTextColor + "\">Clic on the eye icon to view data.</font></td>");
                        sb.append("</tr>");                                
                    }
				}
			}
			sb.append("</table>");
			sb.append("</div>");
			sb.append("</div>");
		} // if
		sb.append("</body></html>");
        return sb.toString();        
    }
}
