// Stand-in for the ADR server: https on localhost, port from the argument.
package fr.cnamts.wd.web.service;

import fr.sesam_vitale.xmlschemas.cps.*;
import fr.sesam_vitale.xmlschemas.vitale.*;

import ir.se_info_adr.*;
import ir.se_req_adr.*;

import java.io.*;
import java.security.*;
import java.util.*;

import javax.jws.*;
import javax.net.ssl.*;
import javax.xml.datatype.*;
import javax.xml.ws.*;
import javax.xml.ws.soap.*;

import org.apache.cxf.*;
import org.apache.cxf.configuration.jsse.*;
import org.apache.cxf.transport.http_jetty.*;

import siram.bam.ctxbam.*;
import siram.lps.ctxlps.*;

@WebService(endpointInterface = "fr.cnamts.wd.web.service.ADRServicePortType")
@BindingType(SOAPBinding.SOAP12HTTP_BINDING)
public class ADRServiceStub implements ADRServicePortType {
	private static final Map<String, String> ASSURES = Map.of("1800175123456 19800101 1", "DUPONT JEAN 01 751 0001 2027-12-31",
			"2850369123456 19850301 2", "MARTIN CLAIRE 01 931 0002 2027-06-30");

	public ReponseSEINFOADR acquerirLesDroits(TypeDonneesVitale vitale, TypeDonneesCPS cps, ContexteBAM bam, ContexteLPS lps, RequeteSEREQADR requete) {
		final BeneficiaireDeSoinsSEREQADR beneficiaire = requete.getBeneficiaireDeSoins();
		final String[] droits = Objects.requireNonNull(ASSURES.get(beneficiaire.getAssure().getNIRassure().getNum() + " " + beneficiaire.getDatedeNaissance() + " "
				+ beneficiaire.getSituationAdministrativeAMO().getRangdeNaissance()), "beneficiaire inconnu").split(" ");
		final ReponseSEINFOADR reponse = new ReponseSEINFOADR();
		reponse.setNom(droits[0]);
		reponse.setPrenom(droits[1]);
		reponse.setCodeRegime(droits[2]);
		reponse.setCodeCaisse(droits[3]);
		reponse.setCodeCentre(droits[4]);
		reponse.setFinDroits(DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(droits[5]));
		return reponse;
	}

	public static void main(String[] args) throws Exception {
		final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX");
		keyManagerFactory.init(KeyStore.getInstance(new File("stubs/cps.p12"), "changeit".toCharArray()), "changeit".toCharArray());
		final TLSServerParameters tlsServerParameters = new TLSServerParameters();
		tlsServerParameters.setKeyManagers(keyManagerFactory.getKeyManagers());
		BusFactory.getDefaultBus().getExtension(JettyHTTPServerEngineFactory.class).setTLSServerParametersForPort(Integer.parseInt(args[0]), tlsServerParameters);
		Endpoint.publish("https://localhost:" + args[0] + "/adr", new ADRServiceStub());
	}
}
