/*
 * A MessageException whose only constructor always installs a fixed message telling the user to
 * upgrade to a newer app version.
 */
package com.cylevel.pollenallergyalert.exception;

public class UnsupportedVersionException extends MessageException {

	private static final long serialVersionUID = -3713695627906788790L;

	private static final String UNSUPPORTED_VERSION_MESSAGE = "This version is no longer supported. \nPlease make sure you are using version 1.8.2 or newer.";
	
	public UnsupportedVersionException() {
		super();
		setMessage(UNSUPPORTED_VERSION_MESSAGE);
	}

}
