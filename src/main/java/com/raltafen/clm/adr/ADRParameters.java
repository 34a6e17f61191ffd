/*
 * Parameter-map keys for the ADR server URL and reference date, adding to CNAMParameters.
 */
package com.raltafen.clm.adr;

import com.raltafen.clm.cnam.core.CNAMParameters;

public class ADRParameters extends CNAMParameters {

	public static final String ADR_SERVER_URL = "adr.client.prefixUrl";
	public static final String ADR_DATE_REFERENCE = "adr.date.reference";
}
