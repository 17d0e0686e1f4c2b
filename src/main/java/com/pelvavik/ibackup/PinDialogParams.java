/*
 * Pairs a PIN string with a boolean save flag, both set by the constructor and changeable through
 * setters.
 */
package com.pelvavik.ibackup;

public class PinDialogParams {

	protected String pin;
	protected boolean save = false;
	
	public PinDialogParams(String pin, boolean save) {
		super();
		this.pin = pin;
		this.save = save;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public boolean getSave() {
		return save;
	}

	public void setSave(boolean save) {
		this.save = save;
	}
}
