/*
 * Checks the server's TLS chain against a CRL loaded from the cnam.crl.url parameter, using the
 * caller's SSL context for the connection.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.*;

import java.io.*;
import java.net.*;
import java.security.GeneralSecurityException;
import java.security.cert.*;

import javax.net.ssl.*;

public final class CNAMCheckCRL {

	public static void checkServerCertificate(SSLContext sslContext, String url) throws CNAMException {
		final URI server = URI.create(url);
		try (InputStream crl = new URL((String) CNAMContextHolder.currentContext().getParameters().get("cnam.crl.url")).openStream();
				SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(server.getHost(), server.getPort() < 0 ? 443 : server.getPort())) {
			final X509CRL revocations = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(crl);
			// Reading the session forces the handshake, so TLS failures surface here as
			// IOException.
			final Certificate[] chain = socket.getSession().getPeerCertificates();
			// Verifies the CRL with the leaf's issuer key at index 1, or with the leaf itself for
			// a one-certificate chain; a forged CRL fails here and gives CNAM_CRL_000.
			revocations.verify(chain[Math.min(1, chain.length - 1)].getPublicKey());
			for (final Certificate certificate : chain) {
				if (revocations.isRevoked(certificate)) {
					// CNAMException is neither IOException nor GeneralSecurityException, so this
					// code passes the catch unchanged.
					throw new CNAMException("CNAM_CRL_001", url);
				}
			}
		} catch (final IOException | GeneralSecurityException e) {
			throw new CNAMException("CNAM_CRL_000", e);
		}
	}
}
