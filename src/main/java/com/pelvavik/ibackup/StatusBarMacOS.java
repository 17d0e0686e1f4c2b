/*
 * Builds a Mac-style bottom bar holding two emphasized labels: an address label with a computer
 * icon on the left and a status label in the centre. The constructor runs init, which creates both
 * labels before creating a StatusBarPropertyChangeListener. That listener then drives the bar
 * through setIPAddress and setMessage. Both setters do nothing while their label is still null.
 */
package com.pelvavik.ibackup;

import com.explodingpixels.macwidgets.BottomBar;
import com.explodingpixels.macwidgets.BottomBarSize;
import com.explodingpixels.macwidgets.MacWidgetFactory;

import java.awt.Font;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class StatusBarMacOS extends BottomBar implements StatusBarInterface {

    protected JLabel addressLabel;
    protected JLabel statusLabel;
    protected StatusBarPropertyChangeListener listener;

    public StatusBarMacOS( BottomBarSize size ) {
        super( size );
        init();
    }

    protected void init() {

        Font labelFont = new Font( "sans serif", Font.PLAIN, 11 );

        // -- 1. IP Address area
        addressLabel = MacWidgetFactory.createEmphasizedLabel( "IP Address" );
        addressLabel.setFont( labelFont );
        // getIPAddressIcon yields null when the image resource is missing, and the label then
        // shows text only.
        addressLabel.setIcon( this.getIPAddressIcon() );
        addressLabel.setIconTextGap( 4 );
        addressLabel.setBackground( null );
        addComponentToLeft( addressLabel );

        // -- 2. misc info area
        statusLabel = MacWidgetFactory.createEmphasizedLabel( "Records" );
        statusLabel.setFont( labelFont );
        statusLabel.setBackground( null );
        addComponentToCenter( statusLabel );

        // Done last, after both labels exist, so any update forwarded by the listener finds a
        // label to write to.
        listener = new StatusBarPropertyChangeListener( this ); // from now on listens to update notifications
    }

    public Icon getIPAddressIcon() {
        Icon ret = null;

        // A missing resource gives a null URL, and the method then returns null rather than
        // failing.
        URL url = getClass().getClassLoader().getResource( Globals.IMG_COMPUTER_ICON_PATH_MACOS );
        if ( url != null ) {
            ret = new ImageIcon( url );
        }
        return ret;
    }

    public void setMessage( String msg ) {
        // Guards against a call made before init has assigned the label.
        if ( statusLabel != null ) {
            statusLabel.setText( msg );
        }
    }

    public void setIPAddress( String address ) {
        if ( addressLabel != null ) {
            addressLabel.setText( address );
        }
    }
}
