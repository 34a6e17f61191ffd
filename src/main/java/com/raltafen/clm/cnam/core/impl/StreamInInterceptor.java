/*
 * Captures the raw response body as UTF-8 text in the thread's context and gives CXF an in-memory
 * copy to parse.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.*;

import java.io.*;
import java.nio.charset.*;

import org.apache.cxf.interceptor.*;
import org.apache.cxf.message.*;
import org.apache.cxf.phase.*;

public class StreamInInterceptor extends AbstractPhaseInterceptor<Message> {

	public StreamInInterceptor() {
		super(Phase.RECEIVE);
	}

	public void handleMessage(Message message) {
		try {
			// Reads the whole body into memory before any parsing.
			final byte[] response = message.getContent(InputStream.class).readAllBytes();
			CNAMContextHolder.currentContext().setLogIn(new String(response, StandardCharsets.UTF_8));
			// The original stream is used up, so later interceptors would see nothing without this
			// replacement.
			message.setContent(InputStream.class, new ByteArrayInputStream(response));
		} catch (final IOException e) {
			throw new Fault(e);
		}
	}
}
