/*
 * A checked exception that keeps its own message field, filled by the constructor or setMessage;
 * getMessage returns it, or null when neither supplied one.
 */
package com.cylevel.pollenallergyalert.exception;

public class ProxyException extends Exception {

	private static final long serialVersionUID = -8344093156887677101L;
	private String message;
	
	public ProxyException() {
	}
	
	public ProxyException(String message) {
		this.message = message;
	}
	
	public void setMessage(
			String message) {
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

}
