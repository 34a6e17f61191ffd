/*
 * Holds one ADR reply with the inbound and outbound message text, through Lombok accessors.
 */
package com.raltafen.clm.adr;

import ir.se_info_adr.*;

import lombok.*;

@Getter
@Setter
public class ADRResponse {
	private ReponseSEINFOADR reponseSEINFOADR;
	private String logIn;
	private String logOut;
}
