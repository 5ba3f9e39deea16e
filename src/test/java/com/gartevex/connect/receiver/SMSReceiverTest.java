/*
 * Builds concatenated-SMS PDUs by hand and checks that two parts sent in one SMS_RECEIVED
 * broadcast come back as a single sms.message.intent.Main broadcast with the sender and the texts
 * joined in order.
 */
package com.gartevex.connect.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {
	/** One part of a concatenated SMS as the network delivers it (SMS-DELIVER, UCS-2, no SMSC). */
	public static byte[] pdu(String number, int part, int parts, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Drops the leading '+' and pads an F when the digit count is odd, so +639187000002 gives
		// twelve digits and no padding.
		String digits = number.substring(1) + (number.length() % 2 == 0 ? "F" : "");
		b.writeBytes(new byte[] { 0, 0x44, (byte) (number.length() - 1), (byte) 0x91 });
		// Writes each digit pair as one hex byte with its two digits swapped, so 63 becomes 0x36.
		for (int i = 0; i < digits.length(); i += 2) {
			b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		byte[] t = text.getBytes(StandardCharsets.UTF_16BE);
		// The length byte counts the six bytes after it plus two bytes per character, so "Your
		// code is " gives 6 + 26 = 32.
		b.writeBytes(new byte[] { 0, 8, 0x52, 0x10, 0x21, 0x31, 0x02, 0x41, 0, (byte) (6 + t.length),
				5, 0, 3, 42, (byte) parts, (byte) part });
		b.writeBytes(t);
		return b.toByteArray();
	}

	@Test
	public void smsOfTwoPartsIsBroadcastAsOneBodyWithItsSender() {
		Context app = RuntimeEnvironment.getApplication();
		final Intent[] got = new Intent[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got[0] = intent;
			}
		}, new IntentFilter("sms.message.intent.Main"));
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu("+639187000002", 1, 2, "Your code is "), pdu("+639187000002", 2, 2, "4321.") });
		app.sendBroadcast(sms);
		// Runs the work queued on the main looper, which delivers the broadcasts before got[0] is
		// read; without this, got[0] stays null.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("+639187000002", got[0].getStringExtra("sender"));
		assertEquals("Your code is 4321.", got[0].getStringExtra("body"));
	}
}
