package com.pelvavik.ibackup;

/**
 *	AccountInfoPanelFilter
 */
public class AccountInfoPanelFilter {


    /** Tells which client data we are displaying */
    protected int clientIdentifier;
    
    /** Tells which account of a given client we are  displaying */
    protected int accountIdentifier;

    /**
     * Carries the client and account ids that AccountInfoPanel reads from a filter notification.
     * Both default to 0.
     */
    public int getClientIdentifier() {
        return clientIdentifier;
    }

    public void setClientIdentifier(int clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public int getAccountIdentifier() {
        return accountIdentifier;
    }

    public void setAccountIdentifier(int accountIdentifier) {
        this.accountIdentifier = accountIdentifier;
    }

}
