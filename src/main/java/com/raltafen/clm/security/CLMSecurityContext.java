/*
 * Process-wide holder for the signing key, certificate and name ID; unlike CNAMContextHolder it is
 * shared by all threads, so the last init wins.
 */
package com.raltafen.clm.security;

import java.security.*;
import java.security.cert.*;

import lombok.*;

public enum CLMSecurityContext {
	INSTANCE;

	@Getter
	@Setter
	private KeyStoreInfo keyStoreInfo;

	public static CLMSecurityContext get() {
		return INSTANCE;
	}

	@Getter
	@AllArgsConstructor
	public static class KeyStoreInfo {
		private final PrivateKey privateKey;
		private final X509Certificate certificate;
		private final String nameId;
	}
}
