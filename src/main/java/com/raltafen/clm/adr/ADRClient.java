/*
 * Calls the ADR rights-acquisition SOAP service over TLS. acquerirLesDroits loads the caller's
 * flat parameter map into the thread's CNAM context and runs the TLS manager's init and checks. On
 * the first call it builds one CXF SOAP 1.2 proxy; it then builds a RequeteSEREQADR and a
 * ContexteBAM from dotted parameter keys and wraps the reply, with the context's in/out logs, in
 * an ADRResponse. The proxy is kept in a field and reused, and the method is synchronized, so
 * calls on the shared instance run one at a time. Factory returns the Spring bean
 * "adr-client.client", cached statically, and acquerirLesDroitsHomologation unmarshals a saved
 * SOAP response instead of calling the service.
 */
package com.raltafen.clm.adr;

import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.CNAMObjectFactory;
import com.raltafen.clm.cnam.core.CPSListenerAndTLSManager;
import com.raltafen.clm.cnam.core.ErrorHelper;
import com.raltafen.clm.cnam.core.impl.CNAMCheckCRL;
import com.raltafen.clm.cnam.core.impl.CNAMFactoryImpl;
import com.raltafen.clm.cnam.core.impl.ErrorHandler;
import com.raltafen.clm.cnam.core.impl.SAMLMessageHandler;
import com.raltafen.clm.cnam.core.impl.StreamInInterceptor;
import com.raltafen.clm.cnam.core.impl.StreamOutInterceptor;
import com.raltafen.clm.cnam.core.util.DateUtils;
import com.raltafen.clm.security.CLMSecurityContext;

import fr.cnamts.wd.web.service.ADRServicePortType;
import fr.sesam_vitale.xmlschemas.cps.TypeDonneesCPS;
import fr.sesam_vitale.xmlschemas.vitale.TypeDonneesVitale;

import ir.se_info_adr.ReponseSEINFOADR;
import ir.se_req_adr.AssureSEREQADR;
import ir.se_req_adr.BeneficiaireDeSoinsSEREQADR;
import ir.se_req_adr.MatriculeSEREQADR;
import ir.se_req_adr.RequeteSEREQADR;
import ir.se_req_adr.SituationAdministrativeAMOSEREQADR;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.addressing.MAPAggregator;
import org.apache.cxf.ws.addressing.soap.MAPCodec;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

import siram.bam.ctxbam.Assure;
import siram.bam.ctxbam.Beneficiaire;
import siram.bam.ctxbam.ContexteBAM;
import siram.bam.ctxbam.Couverture;
import siram.bam.ctxbam.NIR;
import siram.bam.ctxbam.NIRCertifie;

/**
 * interface with ADR webservice
 * 
 *
 */
public class ADRClient {
	private static final Logger LOGGER = Logger.getLogger(ADRClient.class);

	/**
	 * Null until a call reaches the build block; after that the URL, handler, interceptors and TLS
	 * settings of the first build stay in effect, so a later adr.client.prefixUrl value is not
	 * used.
	 */
	private ADRServicePortType adrService;

	/**
	 * gestion du TLS, gestion de clef TLS, gestion serveurTLS
	 */
	@Resource(name = "cnam-core.cpsTlsManager")
	private CPSListenerAndTLSManager cpsListenerAndTLSManager;
	/**
	 * appel d'ADR webservice, supporte le TLS
	 * 
	 * @param parameters
	 * @return
	 * @throws CNAMException
	 */
	public synchronized ADRResponse acquerirLesDroits(Map<String, String> parameters) throws CNAMException {
		LOGGER.info("acquerirLesDroits parameters : " + parameters);
		final long t1 = System.currentTimeMillis();

		CNAMContextHolder.currentContext().validationECarteVitale(parameters);
		try {
			// Splits a combined billing identifier into value and key, e.g. "123456789" gives
			// value "12345678" and cle "9"; the caller's map is modified in place.
			if (parameters.containsKey("identifiant.facturation")) {
				String identifiantFacturation = parameters.get("identifiant.facturation");
				parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.value", StringUtils.left(identifiantFacturation, 8));
				parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.cle", StringUtils.right(identifiantFacturation, 1));
			}

			// Clearing first keeps values from an earlier call out of the context before this
			// call's parameters are copied in and read by the TLS manager.
			CNAMContextHolder.currentContext().clear();
			CNAMContextHolder.currentContext().getParameters().putAll(parameters);
			cpsListenerAndTLSManager.init(parameters);

			// Created on every call, but applied to the proxy only when it is first built below.
			final SSLContext sslContext = cpsListenerAndTLSManager.createSSLContext();

			if (adrService == null) {
				// The URL is checked only when the proxy still has to be built; without it
				// ADR_CLIENT_000 is thrown and the proxy stays null.
				if (parameters.get(ADRParameters.ADR_SERVER_URL) == null) {
					// Send exception
					throw new ADRException("ADR_CLIENT_000");
				}

				final JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();

				factory.setBindingId("http://schemas.xmlsoap.org/wsdl/soap12/");
				factory.setServiceClass(ADRServicePortType.class);
				factory.setAddress(parameters.get(ADRParameters.ADR_SERVER_URL));
				adrService = (ADRServicePortType) factory.create();

				final BindingProvider provider = (BindingProvider) adrService;

				// Turns on WS-Addressing for requests and turns off schema validation of messages.
				provider.getRequestContext().put("org.apache.cxf.ws.addressing.using", Boolean.TRUE);
				provider.getRequestContext().put("schema-validation-enabled", Boolean.FALSE);

				// Add our own message handler to manage SAML sign/validation
				final SAMLMessageHandler handler = new SAMLMessageHandler();
				// setHandlerChain replaces the binding's chain, so this handler is its only
				// member.
				provider.getBinding().setHandlerChain(Collections.singletonList(handler));

				// manage error in reponse
				final Client cxfClient = ClientProxy.getClient(adrService);
				// MAPAggregator and MAPCodec produce the WS-Addressing headers that the
				// request-context flag above switches on.
				cxfClient.getOutInterceptors().add(new MAPAggregator());
				cxfClient.getOutInterceptors().add(new MAPCodec());
				cxfClient.getInInterceptors().add(new ErrorHandler());
				cxfClient.getInInterceptors().add(new StreamInInterceptor());
				cxfClient.getOutInterceptors().add(new StreamOutInterceptor());
				cxfClient.getEndpoint().getEndpointInfo().getService().setProperty("soap.force.doclit.bare", true);
				// Prefix-to-namespace map that CXF declares on the SOAP envelope.
				final HashMap<String, String> namespaces = new HashMap<String, String>();
				namespaces.put("ctxlps", "urn:siram:lps:ctxlps"); // wsgen
				namespaces.put("ctxbam", "urn:siram:bam:ctxbam"); // wsgen
				namespaces.put("cer", "http://www.cnamts.fr/CertificatMedical"); // wsgen

				// the soap.env.ns.map is the property set for the context
				provider.getRequestContext().put("soap.env.ns.map", namespaces);

				// set tls
				cpsListenerAndTLSManager.setTLS(provider, sslContext);

				// The server certificate check runs once, after TLS is set, only when the proxy is
				// built.
				CNAMCheckCRL.checkServerCertificate(sslContext, parameters.get(ADRParameters.ADR_SERVER_URL));
			}
		} catch (final CNAMException e) {
			throw e;
		}

		// These checks run on every call, whether or not the proxy was just built.
		cpsListenerAndTLSManager.check();

		// The PS check runs only when "cnam.client.ps" is non-empty in the context parameters.
		if (StringUtils.isNotEmpty((String) CNAMContextHolder.currentContext().getParameters().get("cnam.client.ps"))) {
			cpsListenerAndTLSManager.checkPS();
		}

		CNAMContextHolder.currentContext().setReadFacturation(true);
		cpsListenerAndTLSManager.initPSParams();
		final TypeDonneesVitale donneesVitaleBody = CNAMContextHolder.currentContext().createDonneesVitale();
		donneesVitaleBody.setNiveau("01.00");

		final TypeDonneesCPS donneesCPS = CNAMContextHolder.currentContext().createDonneesCPS();

		// attention on exclu Situation d'exercie cela correspond a la
		// facturation et pose des probleme (7 a 9 bytes) doit etre exclu
		donneesCPS.getPorteur().setSituationExercice(null);
		donneesVitaleBody.setCarte(null);
		donneesVitaleBody.getBeneficiaire().setPorteur(null);

		// pose des probleme
		donneesCPS.getPorteur().getCaracteristiquesNationales().setNomExercice(null);

		if (donneesCPS.getPorteur().getCaracteristiquesNationales() != null) {
			donneesCPS.getPorteur().getCaracteristiquesNationales().setTypeCarte(null);

			// Moves the first character of the national identifier into its type, e.g. "812345678"
			// gives type "8" and value "12345678"; values of length 0 or 1 are left as they are.
			final String idNat = donneesCPS.getPorteur().getCaracteristiquesNationales().getIdentifiantNational().getValue();
			if (idNat != null && idNat.length() > 1) {
				final String type = idNat.substring(0, 1);
				final String value = idNat.substring(1);
				donneesCPS.getPorteur().getCaracteristiquesNationales().getIdentifiantNational().setType(type);
				donneesCPS.getPorteur().getCaracteristiquesNationales().getIdentifiantNational().setValue(value);
			}
		}
		try {
			final RequeteSEREQADR requeteSEREQADR = new RequeteSEREQADR();
			// A missing or unparsable reference date ends up in the catch below and becomes
			// ADR_CLIENT_999.
			requeteSEREQADR.setDatedeReference(DateUtils.INSTANCE.parseToXMLDate(parameters.get(ADRParameters.ADR_DATE_REFERENCE)));

			requeteSEREQADR.setBeneficiaireDeSoins(new BeneficiaireDeSoinsSEREQADR());
			requeteSEREQADR.getBeneficiaireDeSoins().setDatedeNaissance(parameters.get("beneficiaire.identite.dateNaissance.value"));

			requeteSEREQADR.getBeneficiaireDeSoins().setSituationAdministrativeAMO(new SituationAdministrativeAMOSEREQADR());
			// Long.parseLong throws on a missing or non-numeric rang, so this key is required
			// here, unlike the optional rang in createContexteBAM.
			requeteSEREQADR.getBeneficiaireDeSoins().getSituationAdministrativeAMO()
					.setRangdeNaissance(BigInteger.valueOf(Long.parseLong(parameters.get("beneficiaire.identite.dateNaissance.rang"))));
			requeteSEREQADR.getBeneficiaireDeSoins().setAssure(new AssureSEREQADR());

			requeteSEREQADR.getBeneficiaireDeSoins().getAssure().setNIRassure(new MatriculeSEREQADR());
			requeteSEREQADR.getBeneficiaireDeSoins().getAssure().getNIRassure().setNum(parameters.get("contratAMO.matriculeAssure.value"));
			requeteSEREQADR.getBeneficiaireDeSoins().getAssure().getNIRassure().setCle(parameters.get("contratAMO.matriculeAssure.cle"));

			// The certified NIR is sent only when its value is non-empty; its cle is copied as it
			// is.
			if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.NIRcertifie.value"))) {
				requeteSEREQADR.getBeneficiaireDeSoins().setNIRcertifie(new MatriculeSEREQADR());
				requeteSEREQADR.getBeneficiaireDeSoins().getNIRcertifie().setNum(parameters.get("beneficiaire.identite.NIRcertifie.value"));
				requeteSEREQADR.getBeneficiaireDeSoins().getNIRcertifie().setCle(parameters.get("beneficiaire.identite.NIRcertifie.cle"));
			}

			// A new ContexteBAM, with a fresh id and timestamp, is built for every request.
			final ReponseSEINFOADR reponseSEINFOADR = adrService.acquerirLesDroits(null, // donneesVitale
					null, // donneesCPS
					createContexteBAM(parameters), CNAMObjectFactory.INSTANCE.createContextLPS(), requeteSEREQADR);

			final ADRResponse response = new ADRResponse();
			response.setReponseSEINFOADR(reponseSEINFOADR);
			// Log in/out are read from the thread's context after the call returns.
			response.setLogIn(CNAMContextHolder.currentContext().getLogIn());
			response.setLogOut(CNAMContextHolder.currentContext().getLogOut());

			return response;
		} catch (final Exception e) {
			// Every exception from building the request or from the call goes to
			// ErrorHelper.handleException with fallback code ADR_CLIENT_999 and ADRException as
			// the class.
			throw ErrorHelper.handleException(e, "ADR_CLIENT_999", ADRException.class);
		} finally {
			// Elapsed milliseconds are logged on success and on failure.
			LOGGER.debug("adr took " + (System.currentTimeMillis() - t1));
		}
	}

	/**
	 * Builds the BAM context: the shared bean converter fills fields from keys prefixed
	 * "contexteBAM.", then the prefix is reset to "" for the converter's other users.
	 */
	private ContexteBAM createContexteBAM(Map<String, String> parameters) {
		final ContexteBAM contexteBAM = new ContexteBAM();
		CNAMObjectFactory.INSTANCE.getBeanConverter().setPrefix("contexteBAM.");
		CNAMObjectFactory.INSTANCE.getBeanConverter().putMetadata(contexteBAM, parameters);
		CNAMObjectFactory.INSTANCE.getBeanConverter().setPrefix("");
		// These are set after putMetadata, so they override anything it wrote to the same fields.
		contexteBAM.setId(UUID.randomUUID().toString());
		contexteBAM.setNature("CTXBAM");
		contexteBAM.setVersion("01_02");
		contexteBAM.setEmetteur(CLMSecurityContext.get().getKeyStoreInfo().getNameId());
		contexteBAM.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());

		contexteBAM.setCouverture(new Couverture());
		// Coverage comes from the contratAMO.organismeAMO.* keys.
		contexteBAM.getCouverture().setGrandRegime(parameters.get("contratAMO.organismeAMO.codeRegime"));
		contexteBAM.getCouverture().setOrganisme(parameters.get("contratAMO.organismeAMO.codeCaisse"));
		contexteBAM.getCouverture().setCodeCentre(parameters.get("contratAMO.organismeAMO.codeCentre"));

		contexteBAM.getCouverture().setAssure(new Assure());

		contexteBAM.getCouverture().getAssure().setId(new NIR());
		contexteBAM.getCouverture().getAssure().getId().setNum(parameters.get("contratAMO.matriculeAssure.value"));

		contexteBAM.getCouverture().getAssure().getId().setCle(parameters.get("contratAMO.matriculeAssure.cle"));

		contexteBAM.getCouverture().setBeneficiaire(new Beneficiaire());

		if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.NIRcertifie.value"))) {
			contexteBAM.getCouverture().getBeneficiaire().setNir(new NIRCertifie());
			contexteBAM.getCouverture().getBeneficiaire().getNir().setNum(parameters.get("beneficiaire.identite.NIRcertifie.value"));

			contexteBAM.getCouverture().getBeneficiaire().getNir().setCle(parameters.get("beneficiaire.identite.NIRcertifie.cle"));
		}
		// A bad certification date is only logged; the request is still sent without it.
		if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.NIRcertifie.dateCertification"))) {
			try {
				XMLGregorianCalendar dateCertificationNir = DateUtils.INSTANCE.parseToXMLDate(parameters.get("beneficiaire.identite.NIRcertifie.dateCertification"));
				contexteBAM.getCouverture().getBeneficiaire().getNir().setDateCertification(dateCertificationNir);
			} catch (Exception e) {
				LOGGER.warn("incorrect nir certification date : " + parameters.get("beneficiaire.identite.NIRcertifie.dateCertification"));
			}

		}
		contexteBAM.getCouverture().getBeneficiaire().setDateNai(parameters.get("beneficiaire.identite.dateNaissance.value"));

		// Rang is set only when present, parsed with the BigInteger constructor.
		if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.dateNaissance.rang"))) {
			contexteBAM.getCouverture().getBeneficiaire().setRang(new BigInteger(parameters.get("beneficiaire.identite.dateNaissance.rang")));
		}

		contexteBAM.getCouverture().getBeneficiaire().setPorteur(null);
		return contexteBAM;
	}

	/**
	 * provides the ADR client bean from the Spring context
	 * 
	 * 
	 *
	 */
	public static class Factory {
		/**
		 * Filled lazily by getInstance without locking.
		 */
		private static ADRClient ADR_CLIENT = null;

		/**
		 * creates a client object
		 * 
		 * @return
		 */
		public static ADRClient getInstance() {
			try {
				if (ADR_CLIENT == null) {
					final ApplicationContext springContext = CNAMFactoryImpl.getApplicationContext();
					ADR_CLIENT =  (ADRClient) springContext.getBean("adr-client.client");
				}

				return ADR_CLIENT;
			} catch (final Error e) {
				LOGGER.error(e.getMessage(), e);
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Reads a recorded response instead of calling the service: the name is tried as a classpath
	 * resource first, then as a file path.
	 */
	public ReponseSEINFOADR acquerirLesDroitsHomologation(String responseFile) throws CNAMException {
		try {
			InputStream stream = getClass().getClassLoader().getResourceAsStream(responseFile);
			if (stream == null) {
				stream = new FileInputStream(new File(responseFile));
			}

			final XMLInputFactory xif = XMLInputFactory.newFactory();
			// no DTD or external entity resolution
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			final XMLStreamReader xsr = xif.createXMLStreamReader(stream);

			// skip envelope
			xsr.nextTag(); // <soap:Envelope>
			xsr.nextTag(); // <soap:Body>
			xsr.nextTag(); // response element
			final JAXBContext jc = JAXBContext.newInstance(ReponseSEINFOADR.class);
			final Unmarshaller unmarshaller = jc.createUnmarshaller();
			// Unmarshalling with a declared type binds that element to ReponseSEINFOADR whatever
			// its name.
			final JAXBElement<ReponseSEINFOADR> je = unmarshaller.unmarshal(xsr, ReponseSEINFOADR.class);

			return je.getValue();
		} catch (Exception e) {
			// Any failure, including a missing file, becomes an ADRException carrying the original
			// message.
			throw new ADRException(e.getMessage(), e);
		}
	}
}
