package com.pelvavik.ibackup.sync;

/**
 * Has no members; the protected constructor still lets subclasses and same-package code create
 * instances.
 */
public class ProtocolFactory {

	/**
	 * Not meant to be instantiated directly.
	 */
	protected ProtocolFactory() {		
	}
}
