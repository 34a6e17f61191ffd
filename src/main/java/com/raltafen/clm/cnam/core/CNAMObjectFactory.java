/*
 * Single shared factory: it builds an LPS context header and owns the one BeanConverter that
 * copies a flat key map onto nested bean properties.
 */
package com.raltafen.clm.cnam.core;

import com.raltafen.clm.cnam.core.util.*;

import java.util.*;

import lombok.*;

import org.apache.commons.lang3.*;
import org.springframework.beans.*;

import siram.lps.ctxlps.*;

public enum CNAMObjectFactory {
	INSTANCE;

	@Getter
	private final BeanConverter beanConverter = new BeanConverter();

	public ContexteLPS createContextLPS() {
		final ContexteLPS contexteLPS = new ContexteLPS();
		// Each context gets a fresh random UUID and a UTC timestamp, while its nature and version
		// are fixed.
		contexteLPS.setId(UUID.randomUUID().toString());
		contexteLPS.setNature("CTXLPS");
		contexteLPS.setVersion("01_00");
		contexteLPS.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());
		return contexteLPS;
	}

	public static class BeanConverter {
		@Setter
		private String prefix = "";

		/**
		 * Strips the prefix from each key that starts with it and sets the rest as a nested
		 * property path; keys that are not writable are skipped silently. The prefix defaults to
		 * empty, so every key is tried.
		 */
		public void putMetadata(Object bean, Map<String, ?> metadata) {
			final BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
			// Creates null intermediate objects on demand, so
			// "porteur.caracteristiquesNationales.typeCarte" works on an empty bean.
			wrapper.setAutoGrowNestedPaths(true);
			metadata.forEach((key, value) -> {
				final String property = StringUtils.removeStart(key, prefix);
				if (key.startsWith(prefix) && wrapper.isWritableProperty(property)) {
					wrapper.setPropertyValue(property, value);
				}
			});
		}
	}
}
