package com.hp.nis.agent.web.listeners;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionCounter implements HttpSessionListener {
	// sessions are created and expire on several container threads at once
	private static final AtomicInteger activeSessions = new AtomicInteger(0);

	public static int getActiveSessions() {
		return activeSessions.get();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http
	 * .HttpSessionEvent)
	 */
	public void sessionCreated(HttpSessionEvent event) {
		activeSessions.incrementAndGet();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.
	 * http.HttpSessionEvent)
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		activeSessions.decrementAndGet();

	}

}
