/*
 * Base checked exception whose message is an error code followed by any arguments.
 */
package com.raltafen.clm.cnam.core;

public class CNAMException extends Exception {

	public CNAMException(String message, String... args) {
		// Joins the code and arguments with spaces and trims, so ("CNAM_CPS_003", "899999999999")
		// gives "CNAM_CPS_003 899999999999" and a code with no arguments has no trailing space.
		super((message + " " + String.join(" ", args)).trim());
	}

	public CNAMException(String message, Throwable cause) {
		super(message, cause);
	}
}
