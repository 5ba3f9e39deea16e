// Stand-in for the SIP engine's stack: started by registration, stopped by unregistration or stop().
// It opens no socket and resolves nothing (no DNS/ENUM).
package org.fenvavia.ngn.sip;

public class NgnSipStack {
	private boolean mStarted;

	public synchronized boolean start() {
		mStarted = true;
		return true;
	}

	public synchronized boolean stop() {
		mStarted = false;
		return true;
	}

	public synchronized boolean isStarted() {
		return mStarted;
	}

	/** No ENUM lookup without a network: there is never a result. */
	public String dnsENUM(String service, String e164num, String domain) {
		return null;
	}
}
