/*
 * A MessageException whose one-argument constructor stores its text through setMessage; the
 * no-argument form leaves the message null.
 */
package com.cylevel.pollenallergyalert.exception;

public class NotFoundException extends MessageException {

	private static final long serialVersionUID = -8344093156887677101L;

	public NotFoundException() {
	}

	public NotFoundException(String message) {
		super();
		this.setMessage(message);
	}

}
