/*
 * Spring context built once, from cnam-context.xml on the classpath, when the class is first used;
 * if that load fails, the class fails to initialise.
 */
package com.raltafen.clm.cnam.core.impl;

import org.springframework.context.*;
import org.springframework.context.support.*;

public final class CNAMFactoryImpl {
	private static final ApplicationContext APPLICATION_CONTEXT = new ClassPathXmlApplicationContext("cnam-context.xml");

	public static ApplicationContext getApplicationContext() {
		return APPLICATION_CONTEXT;
	}
}
