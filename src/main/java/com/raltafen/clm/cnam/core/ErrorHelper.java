/*
 * Turns any exception into a CNAMException of the requested subtype, keeping one that already has
 * that type.
 */
package com.raltafen.clm.cnam.core;

public final class ErrorHelper {

	public static CNAMException handleException(Exception e, String code, Class<? extends CNAMException> exceptionClass) {
		try {
			// Otherwise wraps it reflectively, so the subtype needs a public (String, Throwable)
			// constructor, as ADRException has; without one an IllegalArgumentException is thrown.
			return exceptionClass.isInstance(e) ? (CNAMException) e : exceptionClass.getConstructor(String.class, Throwable.class).newInstance(code, e);
		} catch (final ReflectiveOperationException reflectionError) {
			throw new IllegalArgumentException(reflectionError);
		}
	}
}
