/*
 * Starts UpdaterService each time its alarm fires, and setupAlarmInterval schedules that alarm to
 * repeat once a day.
 */
package ph.com.calmebex.updater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateAlarmReceiver extends BroadcastReceiver {
	/**
	 * 3,600,000 ms; delay_daily below is 24 of these, 86,400,000 ms.
	 */
	private static final long hour = 3600 * 1000;
	private static final long delay_daily = 24 * hour;
	
	public UpdateAlarmReceiver() {
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		UpdaterService.start(context);
	}
	
	protected static void setupAlarmInterval(Context context) {
		Intent i = new Intent(context, UpdateAlarmReceiver.class);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, 0);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE) ;
		// The same intent and request code give the same PendingIntent, so this cancels any
		// earlier schedule before setting the new one. The first run is one day from now, and RTC
		// alarms do not wake a sleeping device.
		alarmManager.cancel(pending);
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay_daily, delay_daily, pending);
	}

}
