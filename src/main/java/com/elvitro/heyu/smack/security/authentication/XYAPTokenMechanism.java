package com.elvitro.heyu.smack.security.authentication;

import java.io.IOException;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

/**
 * SASL mechanism X-YAP-TOKEN: logs in with the token the server gave at an earlier login.
 * The initial response is laid out like PLAIN: base64 of "\0" + username + "\0" + token.
 *
 */
public class XYAPTokenMechanism extends SASLMechanism {

	public XYAPTokenMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "X-YAP-TOKEN";
	}

	@Override
	public void authenticate(String username, String host, String token) throws IOException, XMPPException {
		byte[] response = ("\0" + username + "\0" + token).getBytes("UTF-8");
		getSASLAuthentication().send(new AuthMechanism(getName(),
				Base64.encodeBytes(response, Base64.DONT_BREAK_LINES)));
	}
}
