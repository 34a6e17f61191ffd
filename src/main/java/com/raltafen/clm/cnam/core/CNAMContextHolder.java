/*
 * Keeps per-thread request state: a parameter map, a flag for billing data, and the raw inbound
 * and outbound message text. Callers put dotted property paths into the parameter map, check the
 * card keys with validationECarteVitale, and then build the Vitale and CPS beans from that map.
 * The beans are filled by the shared BeanConverter, so each key must be a writable property path
 * of the bean to have any effect.
 */
package com.raltafen.clm.cnam.core;

import fr.sesam_vitale.xmlschemas.cps.*;
import fr.sesam_vitale.xmlschemas.vitale.*;

import java.util.*;

import lombok.*;

import org.apache.commons.lang3.*;

public class CNAMContextHolder {
	/**
	 * Each thread gets its own holder on first access, and it lives until that thread ends;
	 * clear() empties only the parameters, not the logs or the flag.
	 */
	private static final ThreadLocal<CNAMContextHolder> CONTEXT = ThreadLocal.withInitial(CNAMContextHolder::new);

	@Getter
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	@Setter
	private boolean readFacturation;
	@Getter
	@Setter
	private String logIn;
	@Getter
	@Setter
	private String logOut;

	public static CNAMContextHolder currentContext() {
		return CONTEXT.get();
	}

	/**
	 * Stops at the first of the four keys that is missing or empty, so only that key is named,
	 * e.g. an empty cle gives "CNAM_VITALE_000 contratAMO.matriculeAssure.cle".
	 */
	public void validationECarteVitale(Map<String, String> vitaleParameters) throws CNAMException {
		for (final String name : new String[] { "contratAMO.matriculeAssure.value", "contratAMO.matriculeAssure.cle",
				"beneficiaire.identite.dateNaissance.value", "beneficiaire.identite.dateNaissance.rang" }) {
			if (StringUtils.isEmpty(vitaleParameters.get(name))) {
				throw new CNAMException("CNAM_VITALE_000", name);
			}
		}
	}

	public void clear() {
		parameters.clear();
	}

	public TypeDonneesVitale createDonneesVitale() {
		return fill(new TypeDonneesVitale());
	}

	public TypeDonneesCPS createDonneesCPS() {
		final TypeDonneesCPS donneesCPS = fill(new TypeDonneesCPS());
		// readFacturation starts false, so the situation of practice is dropped unless a caller
		// has set the flag to true.
		if (!readFacturation && donneesCPS.getPorteur() != null) {
			donneesCPS.getPorteur().setSituationExercice(null);
		}
		return donneesCPS;
	}

	private <T> T fill(T bean) {
		CNAMObjectFactory.INSTANCE.getBeanConverter().putMetadata(bean, parameters);
		return bean;
	}
}
