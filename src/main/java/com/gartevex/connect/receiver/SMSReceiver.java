/*
 * Turns an incoming SMS broadcast into a broadcast limited to this app's package, with action
 * sms.message.intent.Main and sender and body extras.
 */
package com.gartevex.connect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d("TAG", ">>>ph.com.voyager.connect.receiver.SMS");
		Bundle intentExtras = intent.getExtras();
		if (intentExtras != null)
		{
			Object[] sms = (Object[]) intentExtras.get("pdus");
			if(sms != null){
				String msgFrom = "";
				String msgBody = "";
				
				// A long message arrives as several PDUs; their bodies are joined in order while
				// the sender is taken from the last one. An empty PDU array still broadcasts two
				// empty strings.
				for (int i=0; i<sms.length; ++i)
				{
					SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);
					msgFrom = smsMessage.getOriginatingAddress();
					msgBody = msgBody + smsMessage.getMessageBody().toString();
				}

				Intent smsIntent = new Intent("sms.message.intent.Main");
				smsIntent.setPackage(context.getPackageName());
				smsIntent.putExtra("sender", msgFrom)
				.putExtra("body",msgBody);  
				context.sendBroadcast(smsIntent);
			}
		}

	}

}
