/*
 * Wraps the outbound stream so the request is sent and also cached, and stores the cached text as
 * the thread's logOut on close.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.*;

import java.io.*;
import java.nio.charset.*;

import org.apache.cxf.io.*;
import org.apache.cxf.message.*;
import org.apache.cxf.phase.*;

public class StreamOutInterceptor extends AbstractPhaseInterceptor<Message> {

	public StreamOutInterceptor() {
		super(Phase.PRE_STREAM);
	}

	public void handleMessage(Message message) {
		// CacheAndWriteOutputStream writes through to the real stream while keeping a copy of the
		// bytes.
		message.setContent(OutputStream.class, new CacheAndWriteOutputStream(message.getContent(OutputStream.class)) {
			protected void doClose() throws IOException {
				// Runs on the thread that closes the stream, so the text lands in that thread's
				// holder.
				CNAMContextHolder.currentContext().setLogOut(new String(getBytes(), StandardCharsets.UTF_8));
			}
		});
	}
}
