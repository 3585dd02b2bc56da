/*
 * A deprecated MessageException subtype that adds no behaviour of its own.
 */
package com.cylevel.pollenallergyalert.exception;

@Deprecated
public class LegacyException extends MessageException {

	private static final long serialVersionUID = 227715259849891982L;

}
