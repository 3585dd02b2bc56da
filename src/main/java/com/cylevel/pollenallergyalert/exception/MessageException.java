/*
 * Package-private base for exceptions whose text is assigned after construction; getMessage
 * returns that field, which stays null until setMessage is called.
 */
package com.cylevel.pollenallergyalert.exception;

abstract class MessageException extends Exception {

	private static final long serialVersionUID = -7028592827796872362L;
	private String message;
	
	public MessageException() {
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
