/*
 * Periodically prunes an HTTP client connection pool until shutdown sets the volatile flag. Every
 * five seconds, or sooner when shutdown wakes it, it closes expired connections and those idle
 * over thirty seconds.
 */
package com.gartevex.connect.utils;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;

public class ConnectionMonitorThread extends Thread {
	private static final String TAG = "IdleConnectionMonitorThread";
	
	private final ClientConnectionManager connMgr;
	private volatile boolean shutdown;

	public ConnectionMonitorThread(ClientConnectionManager connMgr) {
		super();
		this.connMgr = connMgr;
		shutdown = false;
	}

	@Override
	public void run() {
		Log.d(TAG, "Connection monitor started");
		try {
			while (!shutdown) {
				synchronized (this) {
					wait(5000);
					// Close expired connections
					connMgr.closeExpiredConnections();
					// Optionally, close connections
					// that have been idle longer than 30 sec
					connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
				}
			}
		} catch (InterruptedException ex) {
			shutdown();
		}
	}

	public void shutdown() {
		Log.d(TAG, "Shutting down connection monitor");
		shutdown = true;
		// notifyAll cuts the five-second wait short; the close calls still run once more before
		// the loop sees the flag.
		synchronized (this) {
			notifyAll();
		}
	}

}
