/*
 * CXF interceptor that logs HTTP error status codes on receive and lets the message go on.
 */
package com.raltafen.clm.cnam.core.impl;

import org.apache.cxf.message.*;
import org.apache.cxf.phase.*;
import org.apache.log4j.*;

public class ErrorHandler extends AbstractPhaseInterceptor<Message> {
	private static final Logger LOGGER = Logger.getLogger(ErrorHandler.class);

	public ErrorHandler() {
		super(Phase.RECEIVE);
	}

	public void handleMessage(Message message) {
		// Null when no status was recorded; then nothing is logged.
		final Integer status = (Integer) message.get(Message.RESPONSE_CODE);
		if (status != null && status >= 400) {
			LOGGER.error("response status " + status);
		}
	}
}
