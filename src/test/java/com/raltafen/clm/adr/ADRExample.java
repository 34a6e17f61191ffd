/*
 * Command-line and test helper that builds request parameters and formats an ADR reply.
 */
package com.raltafen.clm.adr;

import ir.se_info_adr.*;

import java.time.*;
import java.util.*;

public class ADRExample {

	public static void main(String[] args) throws Exception {
		System.out.println(droits(ADRClient.Factory.getInstance().acquerirLesDroits(parameters(args)).getReponseSEINFOADR()));
	}

	/**
	 * Six fields joined by spaces, the same form as the stub's table, e.g. "DUPONT JEAN 01 751
	 * 0001 2027-12-31".
	 */
	static String droits(ReponseSEINFOADR reponse) {
		return String.join(" ", reponse.getNom(), reponse.getPrenom(), reponse.getCodeRegime(), reponse.getCodeCaisse(), reponse.getCodeCentre(),
				reponse.getFinDroits().toString());
	}

	/**
	 * Arguments by position: URL, matricule, key, birth date as yyyyMMdd, rank. The reference date
	 * is today without dashes, and the key store, password and CRL paths are fixed. The copy into
	 * a HashMap allows the put calls, including null values, that the tests make.
	 */
	static Map<String, String> parameters(String... args) {
		return new HashMap<String, String>(Map.of("adr.client.prefixUrl", args[0], "contratAMO.matriculeAssure.value", args[1],
				"contratAMO.matriculeAssure.cle", args[2], "beneficiaire.identite.dateNaissance.value", args[3],
				"beneficiaire.identite.dateNaissance.rang", args[4], "adr.date.reference", LocalDate.now().toString().replace("-", ""),
				"cps.keystore", "stubs/cps.p12", "cps.password", "changeit", "cnam.crl.url", "file:stubs/crl.der"));
	}
}
