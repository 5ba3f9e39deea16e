// Stand-in for the SIP engine's SIP service: registration of the configured account.
package org.fenvavia.ngn.services;

import android.content.Context;

import org.fenvavia.ngn.sip.NgnSipStack;

public interface INgnSipService {
	boolean isRegistered();
	boolean register(Context context);
	boolean unRegister();
	NgnSipStack getSipStack();
}
