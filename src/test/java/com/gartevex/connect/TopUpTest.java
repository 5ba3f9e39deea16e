package com.gartevex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.Host;
import com.elvitro.heyu.R;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.gartevex.connect.activities.ActivityNewBucket;
import com.gartevex.connect.activities.ActivityStart;
import com.gartevex.connect.activities.ActivityTopUp;
import com.gartevex.connect.activities.MainTabActivity;
import com.gartevex.connect.utils.ConnectUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Top-up from the profile tab of the Connect launcher, after the sign-in on the verification screen, through
 * ConnectService and the Connect REST stand-in (billing), which the app signs in to with the credential it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
	private Host host;
	private ViewPagerFragmentActivity main;

	@Before
	public void signedIn() throws Exception {
		Host.newEngine();
		Engine.getInstance();
		host = new Host();
		main = host.signInOnScreen("09173333333", "password3");
	}

	@After
	public void signOut() throws Exception {
		host.endSession(main.getServiceManager().getConnectionManager());
	}

	/** The Connect start screen, its profile tab, the top-up button, the PIN and the top-up button there. */
	private void topUp(String pin) throws Exception {
		host.launch(new Intent(host.app, ActivityStart.class));
		assertTrue(host.current instanceof MainTabActivity);
		Activity tabs = host.current;
		// What a tap on the "Profile" tab does.
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(MainTabActivity.NAV_PROFILE);
		host.pump();
		tabs.findViewById(R.id.screen_profile_button_topup).performClick();
		host.pump();
		assertTrue(host.current instanceof ActivityTopUp);
		((TextView) host.current.findViewById(R.id.et_topup_pin)).setText(pin);
		host.current.findViewById(R.id.btn_topup).performClick();
	}

	private static void markPaid(String code) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/test/paid?code=" + code + "&call=100&text=50&days=30").openConnection();
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	@Test
	public void paidCodeUpdatesTheBalanceAndShowsTheNewBucket() throws Exception {
		String pin = "PAID" + System.nanoTime();
		markPaid(pin);
		topUp(pin);
		assertTrue(host.waitFor(10000, () -> host.current instanceof ActivityNewBucket));
		assertEquals("100", ((TextView) host.current.findViewById(R.id.tv_new_call_aloc)).getText().toString());
		assertEquals("50", ((TextView) host.current.findViewById(R.id.tv_new_text_aloc)).getText().toString());
		Bundle bucket = ConnectUtils.getBucket(host.app);
		assertTrue(Integer.parseInt(bucket.getString("call_aloc")) >= 100);
		assertTrue(Integer.parseInt(bucket.getString("text_aloc")) >= 50);
		assertEquals(LocalDate.now().plusDays(30).toString(), bucket.getString("call_expiry"));
		// the balance keeps the SIP password the credential the app signs in with
		assertEquals(((BabbleIMApplication) host.app).getPassword(), ConnectUtils.getNVSCredentials(host.app).getString("nvs_password"));
		host.current.findViewById(R.id.btn_bucket_continue).performClick();
		host.pump();
		assertTrue(host.current instanceof MainTabActivity);
	}

	@Test
	public void unpaidCodeShowsTheErrorOfItsResponseCode() throws Exception {
		topUp("UNPAID" + System.nanoTime());
		// The stand-in answers "-top02", which the app maps to an invalid PIN.
		String invalidPin = host.app.getString(R.string.toast_invalid_pin);
		assertTrue(host.waitFor(10000, () -> invalidPin.equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.current instanceof ActivityTopUp);
	}
}
