package com.elvitro.heyu.activities.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.Host;
import com.elvitro.heyu.R;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.utilities.AsyncGetToken;
import com.gartevex.connect.activities.ActivityStart;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The sign-in from the launcher against the local servers (`bash stubs/servers.sh start`): accounts of
 * stubs/server/accounts.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
	private final Host host = new Host();
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;

	private Activity verification() {
		host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(host.current instanceof VerificationActivity);
		return host.current;
	}

	private void enter(Activity a, String number, String password) {
		((TextView) a.findViewById(R.id.editMsisdn)).setText(number);
		((TextView) a.findViewById(R.id.editPassword)).setText(password);
		a.findViewById(R.id.btnNext).performClick();
	}

	private boolean toast(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void knownNumberEndsOnTheMainScreenLoggedIn() throws Exception {
		enter(verification(), "09181000001", "password1");
		Intent intent = new Intent(app, BabbleIMService.class);
		assertTrue(host.waitFor(30000, () -> host.current instanceof ViewPagerFragmentActivity
				&& ((BabbleIMService) host.service(intent)).getConnection() != null
				&& ((BabbleIMService) host.service(intent)).getConnection().isAuthenticated() && app.getToken() != null));
		BabbleIMService service = (BabbleIMService) host.service(intent);
		Connection connection = service.getConnection();
		assertTrue(connection.getUser().startsWith("+639181000001@im-service.example/"));
		assertEquals("+639181000001", app.getUsername());
		// the XMPP password is the device-derived one, not the one typed
		assertTrue(app.getPassword().matches("[0-9a-f]{64}"));
		assertTrue(toast("Login Successful!"));

		// the token of the token API logs in where the password no longer does
		String token = new AsyncGetToken(app, false).execute().get(20, TimeUnit.SECONDS);
		assertEquals(token, app.getToken());
		// the token and what carries it or the password (buddy match, uploads) go over HTTPS
		for (String api : new String[] { app.getTokenApi(), app.getBuddyMatchingApi(), app.getUploadServer() }) {
			assertTrue(api, api.startsWith("https://"));
		}
		IMConnectionInterface connections = IMServiceInterface.Stub.asInterface(service.onBind(intent))
				.getConnectionManager();
		// the same account signed in on another device: the password this one holds no longer logs in
		Host.signIn("+639181000001", "password1");
		connections.killSwitch();
		connections.turnOffKillSwitch();
		assertTrue(host.waitFor(20000, () -> connection.isAuthenticated() && !token.equals(app.getToken())));
	}

	@Test
	public void registerOnConnectsStartScreenOpensTheVerification() {
		host.launch(new Intent(app, ActivityStart.class));
		host.current.findViewById(R.id.btn_register_screen).performClick();
		assertTrue(host.pump() instanceof VerificationActivity);
	}

	@Test
	public void errorAnswersAreShownOnTheScreen() throws Exception {
		Activity a = verification();
		enter(a, "09181000002", "wrong");
		assertTrue(host.waitFor(20000, () -> toast("Invalid mobile number or password")));
		// code -1: the message of the first param
		enter(a, "09181000002", "");
		assertTrue(host.waitFor(20000, () -> toast("password is required")));
		assertSame(a, host.current);
		assertTrue(a.findViewById(R.id.btnNext).isEnabled());
		assertNull(app.getUsername());
	}
}
