/*
 * End-to-end tests: they start the ADR stub over HTTPS on a free local port, call ADRClient
 * against it, and check the parsed rights, both message logs and the error codes for bad
 * parameters.
 */
package com.raltafen.clm.adr;

import static org.junit.Assert.*;

import com.raltafen.clm.cnam.core.*;
import com.raltafen.clm.cnam.core.impl.*;

import fr.cnamts.wd.web.service.*;

import java.net.*;
import java.util.*;

import org.junit.*;

public class ADRClientTest {
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed before the stub binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			url = String.valueOf(socket.getLocalPort());
		}
		ADRServiceStub.main(new String[] { url });
		// url first holds only the port number for the stub, then the full endpoint.
		url = "https://localhost:" + url + "/adr";
	}

	@Test
	public void acquerirLesDroits() throws Exception {
		final ADRResponse response = ADRClient.Factory.getInstance().acquerirLesDroits(ADRExample.parameters(url, "1800175123456", "60", "19800101", "1"));
		assertEquals("DUPONT JEAN 01 751 0001 2027-12-31", ADRExample.droits(response.getReponseSEINFOADR()));
		// (?s) lets .* cross line breaks; the outgoing text must hold a signed assertion naming
		// the card CN.
		assertTrue(response.getLogOut().matches("(?s).*<saml:Assertion .*<SignatureValue>.*<saml:NameID>810001234567<.*"));
		assertTrue(response.getLogIn().contains("nom=\"DUPONT\""));
	}

	@Test
	public void acquerirLesDroitsHomologation() throws Exception {
		assertEquals("MARTIN CLAIRE 01 931 0002 2027-06-30", ADRExample.droits(ADRClient.Factory.getInstance().acquerirLesDroitsHomologation("reponse-adr.xml")));
	}

	/**
	 * Builds a fresh client from the Spring context and overrides one parameter, so each case
	 * checks one failure.
	 */
	private static String error(String name, String value) {
		final Map<String, String> parameters = ADRExample.parameters(url, "1800175123456", "60", "19800101", "1");
		parameters.put(name, value);
		final ADRClient client = CNAMFactoryImpl.getApplicationContext().getAutowireCapableBeanFactory().createBean(ADRClient.class);
		return assertThrows(CNAMException.class, () -> client.acquerirLesDroits(parameters)).getMessage();
	}

	@Test
	public void erreurs() {
		assertEquals("ADR_CLIENT_000", error("adr.client.prefixUrl", null));
		// This matricule is not in the stub's table.
		assertEquals("ADR_CLIENT_999", error("contratAMO.matriculeAssure.value", "1750575123456"));
		assertEquals("CNAM_VITALE_000 contratAMO.matriculeAssure.cle", error("contratAMO.matriculeAssure.cle", ""));
		assertEquals("CNAM_CPS_003 899999999999", error("cnam.client.ps", "899999999999"));
		// The revocation message carries the endpoint URL as its argument.
		assertEquals("CNAM_CRL_001 " + url, error("cnam.crl.url", "file:stubs/revoked.der"));
		assertEquals("CNAM_CRL_000", error("cnam.crl.url", "file:stubs/forged.der"));
	}
}
