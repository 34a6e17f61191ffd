/*
 * SOAP handler that adds a signed SAML 2.0 assertion to each outbound message. It places a
 * wsse:Security header holding an Assertion whose Issuer and Subject NameID are the card CN from
 * CLMSecurityContext. It then signs that assertion in place with the card key: RSA-SHA256, SHA-256
 * digest, enveloped plus exclusive canonicalization, and the certificate in KeyInfo. Inbound
 * messages and faults pass through untouched.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.security.*;
import com.raltafen.clm.security.CLMSecurityContext.KeyStoreInfo;

import java.time.*;
import java.util.*;

import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.*;
import javax.xml.crypto.dsig.keyinfo.*;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.namespace.*;
import javax.xml.soap.*;
import javax.xml.ws.*;
import javax.xml.ws.handler.*;
import javax.xml.ws.handler.soap.*;

public class SAMLMessageHandler implements SOAPHandler<SOAPMessageContext> {

	public boolean handleMessage(SOAPMessageContext context) {
		if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
			try {
				// Set by CPSListenerAndTLSManager.init; before that it is null, and the
				// NullPointerException ends up wrapped below.
				final KeyStoreInfo keyStoreInfo = CLMSecurityContext.get().getKeyStoreInfo();
				// The underscore keeps the ID a valid XML NCName, since a UUID may start with a
				// digit.
				final String id = "_" + UUID.randomUUID();
				final SOAPElement assertion = context.getMessage().getSOAPHeader()
						.addChildElement("Security", "wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
						.addChildElement("Assertion", "saml", "urn:oasis:names:tc:SAML:2.0:assertion");
				assertion.setAttribute("ID", id);
				// Marks ID as a DOM ID so the "#id" reference can resolve to this element when
				// signing.
				assertion.setIdAttribute("ID", true);
				assertion.setAttribute("Version", "2.0");
				assertion.setAttribute("IssueInstant", Instant.now().toString());
				assertion.addChildElement("Issuer", "saml").addTextNode(keyStoreInfo.getNameId());
				final SOAPElement subject = assertion.addChildElement("Subject", "saml");
				subject.addChildElement("NameID", "saml").addTextNode(keyStoreInfo.getNameId());

				final XMLSignatureFactory factory = XMLSignatureFactory.getInstance();
				final Reference reference = factory.newReference("#" + id, factory.newDigestMethod(DigestMethod.SHA256, null), List.of(
						factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
				final SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
						factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
				final KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
				factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(keyStoreInfo.getCertificate())))))
						.sign(new DOMSignContext(keyStoreInfo.getPrivateKey(), assertion, subject));
			} catch (final Exception e) {
				// Any failure aborts the outbound call instead of sending an unsigned message.
				throw new WebServiceException(e);
			}
		}
		return true;
	}

	public boolean handleFault(SOAPMessageContext context) {
		return true;
	}

	public void close(MessageContext context) {
	}

	public Set<QName> getHeaders() {
		// Declares no understood header blocks.
		return null;
	}
}
