package com.pelvavik.ibackup;

import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

public class ShowHideButtonActionListener implements ActionListener, PropertyChangeListener, NotificationSource {

    public static String NOTIFICATION_SOURCE_ID = "ShowHideButtonActionListener";

    protected Component mainWindow;
    protected ImageButton hideShowButton;
    protected boolean hidesData = true; // whether the account info fields data is currently hidden.
    protected int clientIdentifier;

    public ShowHideButtonActionListener( Component mainWindow, ImageButton hideShowButton ) {

        this.mainWindow = mainWindow;
        this.hideShowButton = hideShowButton;

        NotificationCenter.getInstance().addPropertyChangeListener( NotificationCenter.accountInfoPanelFilter, this );
    }

    public String getNotificationSourceId() {
        return NOTIFICATION_SOURCE_ID;
    }

    public void actionPerformed( ActionEvent e ) {
        try {
            // nothing to do if there is no saved PIN.
            if ( Application.getInstance().getSavedPIN( clientIdentifier ) == null ) {
                return;
            }

            // "show" does require PIN to be confirmed.
            if ( hidesData ) {
                if ( !authenticate() ) {
                    return;
                }
            }

            Boolean oldValue = new Boolean( hidesData );

            hidesData = !hidesData; // toggle state and update the button image.
            updateButtonImage();

            Boolean newValue = new Boolean( hidesData );
            NotificationCenter.getInstance().firePropertyChange(
                    this, NotificationCenter.accountInfoPanelHidesData, oldValue, newValue );

        } catch ( Exception ex ) {
            Log.error( "Error in ShowHideButtonActionListener.actionPerformed.", ex );
        }
    }

    protected void updateButtonImage() throws Exception {
        String imagePath = ( hidesData ? Globals.IMG_EYE_OPEN_ICON : Globals.IMG_EYE_CLOSED_ICON );

        URL imgUrl = getClass().getClassLoader().getResource( imagePath );
        hideShowButton.setImage( imgUrl );
    }

    protected boolean requestPinAndAuthenticate( Component mainWindow, String savedPin ) throws Exception {
        if ( mainWindow == null ) {
            throw new Exception( "Argument mainWindow is null." );
        }

        if ( savedPin == null ) {
            throw new Exception( "Argument savedPin is null." );
        }

        boolean ret = false;

        String prompt = "<html>For improved security, PIN is required to view fields data. Enter the PIN or password saved from your last backup.</html>";
        boolean showsSavePinCheckBox = true; // does show "Save this PIN" checkbox.
        PinDialogParams pinParams = UIToolKit.showRequestPinDialog( mainWindow, prompt, showsSavePinCheckBox );

        if ( pinParams != null ) { // user did not press "cancel"
            ret = savedPin.equals( pinParams.getPin() );

            if ( ret ) {
                Application.getInstance().resetWrongPinsCounter( clientIdentifier );

                // save the PIN for current session.
                if ( pinParams.getSave() ) {
                    Session.getInstance().setPin( pinParams.getPin() );
                } else {
                    Session.getInstance().setPin( null );
                }

            } else {
                // handle PIN authentication error.
                Application.getInstance().handleWrongPinInput( clientIdentifier );
            }
        }
        // if user pressed cancel then don't change anything...

        return ret;
    }

    protected boolean authenticate() throws Exception {

        boolean ret = false;

        // check the PIN from the last backup and the one (if any) saved for this application session.

        String pinFromLastBackup = Application.getInstance().getSettingValue( clientIdentifier, Application.SETTINGS_PASSWORD );
        String sessionPin = Session.getInstance().getPin();

        if ( sessionPin != null ) { // show data if the pin saved for this session is equal to saved PIN.

            if ( sessionPin.equals( pinFromLastBackup ) ) {
                ret = true;
            } else {
                ret = requestPinAndAuthenticate( mainWindow, pinFromLastBackup );
            }

        } else { // no pin saved for the current session? Will request for PIN.

            ret = requestPinAndAuthenticate( mainWindow, pinFromLastBackup );
        }

        return ret;
    }

    public void propertyChange( PropertyChangeEvent evt ) {
        if ( evt.getPropertyName().equals( NotificationCenter.accountInfoPanelFilter ) ) {
            AccountInfoPanelFilter filter = ( AccountInfoPanelFilter ) evt.getNewValue();
            clientIdentifier = filter.getClientIdentifier();
        }
    }
}
