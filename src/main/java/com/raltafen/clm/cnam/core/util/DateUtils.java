/*
 * Converts basic ISO dates and the current instant to XML calendar values.
 */
package com.raltafen.clm.cnam.core.util;

import java.time.*;
import java.time.format.*;

import javax.xml.datatype.*;

public enum DateUtils {
	INSTANCE;

	public XMLGregorianCalendar parseToXMLDate(String yyyyMMdd) {
		// "19800101" is parsed to 1980-01-01 and rebuilt as an xsd date; bad input throws
		// DateTimeParseException.
		return DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(LocalDate.parse(yyyyMMdd, DateTimeFormatter.BASIC_ISO_DATE).toString());
	}

	public XMLGregorianCalendar currentXMLDateUTC() {
		// Instant.toString is UTC with a Z suffix.
		return DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(Instant.now().toString());
	}
}
