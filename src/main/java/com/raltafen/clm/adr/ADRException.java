/*
 * Exception for ADR client failures; both constructors pass straight to CNAMException and keep its
 * message format.
 */
package com.raltafen.clm.adr;

import com.raltafen.clm.cnam.core.*;

public class ADRException extends CNAMException {

	public ADRException(String message, String... args) {
		super(message, args);
	}

	public ADRException(String message, Throwable cause) {
		super(message, cause);
	}
}
