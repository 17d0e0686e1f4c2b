package com.pelvavik.ibackup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

class StatusBarPanel extends JPanel implements StatusBarInterface {

    public static int STATUS_BAR_HEIGHT = 20;
    public static int STATUS_ITEM_HEIGHT = 16;

    protected JLabel statusLabel;
    protected JLabel addressLabel;
    protected Font font = new Font( "sans serif", Font.PLAIN, 11 );

    protected StatusBarPropertyChangeListener listener;

    public StatusBarPanel() throws Exception {
        setPreferredSize( new Dimension( getWidth(), STATUS_BAR_HEIGHT ) );

        // use BoxLayout as layout manager
        BoxLayout layout = new BoxLayout( this, BoxLayout.LINE_AXIS );
        setLayout( layout );

        // add computer icon
        URL imgComputerIconUrl = getClass().getClassLoader().getResource( Globals.IMG_COMPUTER_ICON_PATH );
        BackgroundPanel computerPanel = new BackgroundPanel( imgComputerIconUrl );
        add( Box.createHorizontalStrut( 5 ) ); // some whitespace between the left edge and the icon
        add( computerPanel );

        // add IP address
        addressLabel = new JLabel();
        addressLabel.setFont( font );
        addressLabel.setForeground( Color.gray );
        add( Box.createHorizontalStrut( 5 ) ); // some whitespace before following border divider.
        add( addressLabel );

        // add a whitespace between last status and following separator
        add( Box.createHorizontalStrut( 8 ) );

        // add separator
        add( new StatusBarSeparatorPanel( Color.lightGray, Color.white, STATUS_BAR_HEIGHT ) );

        // add data status
        statusLabel = new JLabel();
        statusLabel.setAlignmentX( Component.LEFT_ALIGNMENT );
        statusLabel.setFont( font );
        statusLabel.setForeground( Color.gray );
        add( statusLabel );

        // from now on listens to update notifications
        listener = new StatusBarPropertyChangeListener( this );
    }

    public void setMessage( String msg ) {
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
