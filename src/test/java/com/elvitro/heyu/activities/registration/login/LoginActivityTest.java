package com.elvitro.heyu.activities.registration.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.Host;
import com.elvitro.heyu.ViewPagerFragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher with an account stored (signed in before on the local servers: `bash stubs/servers.sh start`). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private final Host host = new Host();
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;

	/** As a sign-in did: the account stored with the device-derived password that the server now knows. */
	private void storeAccount(String number, String password) throws Exception {
		String hPassword = UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection c = (HttpURLConnection) new URL(app.getAPIHost()).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"username\":\"" + number + "\",\"password\":\"" + password
				+ "\",\"h_password\":\"" + hPassword + "\"}").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		app.setUsername(number);
		app.setPassword(hPassword);
	}

	@Test
	public void sharedTextOpensTheMainScreenWithIt() throws Exception {
		storeAccount("+639181000002", "password2");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
		// the activity the manifest's filters give the share to
		ActivityInfo target = app.getPackageManager().resolveActivity(send, 0).activityInfo;
		host.launch(send.setClassName(target.packageName, target.name));
		assertTrue(host.current instanceof ViewPagerFragmentActivity);
		assertEquals("shared words", ((ViewPagerFragmentActivity) host.current).getSharedExtra());
		assertEquals("text", ((ViewPagerFragmentActivity) host.current).getShareType());
	}
}
