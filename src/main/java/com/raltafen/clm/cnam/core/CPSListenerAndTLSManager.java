/*
 * Loads the professional's CPS key store and derives everything else from it. init reads the PKCS
 * store, takes its first alias, splits the certificate subject into a type-to-value map, and
 * publishes the key, certificate and CN to the process-wide CLMSecurityContext for SAML signing.
 * The other methods use that state, so init must run first: createSSLContext and setTLS set up
 * client TLS from the same store, check tests the certificate dates, and checkPS and initPSParams
 * match or copy subject fields against the thread's CNAMContextHolder parameters.
 */
package com.raltafen.clm.cnam.core;

import com.raltafen.clm.security.*;
import com.raltafen.clm.security.CLMSecurityContext.KeyStoreInfo;

import java.io.*;
import java.security.*;
import java.security.cert.*;
import java.util.*;

import javax.naming.ldap.*;
import javax.net.ssl.*;
import javax.xml.ws.*;

import org.apache.cxf.configuration.jsse.*;
import org.apache.cxf.frontend.*;
import org.apache.cxf.transport.http.*;

/**
 * the professional's CPS card: its key for TLS and SAML, its identity
 */
public class CPSListenerAndTLSManager {
	/**
	 * Stays null until init succeeds; the other methods rely on it.
	 */
	private KeyStore keyStore;
	private char[] password;
	private X509Certificate certificate;
	private final Map<String, String> subject = new HashMap<String, String>();

	public void init(Map<String, String> parameters) throws CNAMException {
		try {
			// A missing cps.password or cps.keystore throws inside the try, so it is reported as
			// CNAM_CPS_000 like any load failure.
			password = parameters.get("cps.password").toCharArray();
			keyStore = KeyStore.getInstance(new File(parameters.get("cps.keystore")), password);
			// Only the first alias is used; a store holding several entries gives whichever the
			// enumeration yields first.
			final String alias = keyStore.aliases().nextElement();
			certificate = (X509Certificate) keyStore.getCertificate(alias);
			// Each RDN type maps to its value, and a repeated type keeps the last one parsed.
			for (final Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				subject.put(rdn.getType(), rdn.getValue().toString());
			}
			// The CN becomes the SAML Issuer and NameID, e.g. 810001234567 in the test key store.
			CLMSecurityContext.get().setKeyStoreInfo(new KeyStoreInfo((PrivateKey) keyStore.getKey(alias, password), certificate, subject.get("CN")));
		} catch (final Exception e) {
			throw new CNAMException("CNAM_CPS_000", e);
		}
	}

	public SSLContext createSSLContext() throws CNAMException {
		try {
			final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX");
			keyManagerFactory.init(keyStore, password);
			final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
			// The same store serves as trust store, so the server chain must end in a certificate
			// held in the card store.
			trustManagerFactory.init(keyStore);
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
			return sslContext;
		} catch (final GeneralSecurityException e) {
			throw new CNAMException("CNAM_CPS_001", e);
		}
	}

	/**
	 * Replaces any TLS settings already on the proxy's HTTP conduit with ones built on this
	 * context.
	 */
	public void setTLS(BindingProvider provider, SSLContext sslContext) {
		final TLSClientParameters tlsClientParameters = new TLSClientParameters();
		tlsClientParameters.setSSLSocketFactory(sslContext.getSocketFactory());
		((HTTPConduit) ClientProxy.getClient(provider).getConduit()).setTlsClientParameters(tlsClientParameters);
	}

	public void check() throws CNAMException {
		try {
			// Expired and not-yet-valid certificates both throw GeneralSecurityException
			// subclasses and map to CNAM_CPS_002.
			certificate.checkValidity();
		} catch (final GeneralSecurityException e) {
			throw new CNAMException("CNAM_CPS_002", e);
		}
	}

	public void checkPS() throws CNAMException {
		// A missing cnam.client.ps makes the equals call throw NullPointerException, which is not
		// wrapped.
		final String ps = (String) CNAMContextHolder.currentContext().getParameters().get("cnam.client.ps");
		// With CN 810001234567, a parameter of 899999999999 gives "CNAM_CPS_003 899999999999".
		if (!ps.equals(subject.get("CN"))) {
			throw new CNAMException("CNAM_CPS_003", ps);
		}
	}

	public void initPSParams() {
		final Map<String, Object> parameters = CNAMContextHolder.currentContext().getParameters();
		// The keys are stored under porteur.caracteristiquesNationales so that createDonneesCPS
		// fills them; a subject without an O or OU stores null.
		Map.of("identifiantNational.value", "CN", "nomExercice", "O", "typeCarte", "OU")
				.forEach((name, type) -> parameters.put("porteur.caracteristiquesNationales." + name, subject.get(type)));
	}
}
