/*
 * Receives package broadcasts and passes the intent's data string to the running
 * UpdaterListActivity so it can update its list.
 */
package ph.com.calmebex.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {

	private String TAG = "InstallFinishReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Appending "" turns a null action into the text "null" for the log.
		String intentString = intent.getAction() + "";
		Log.i(TAG, intentString);
		String packageName = intent.getDataString();
		Log.d(TAG, "Received install package broadcast");

		// Acts only when the receiving context is an UpdaterListActivity and getInstance still
		// returns one.
		if(context instanceof UpdaterListActivity) {
			Log.d(TAG, "context instanceof UpdaterListActivity");
			UpdaterListActivity currentActivity = UpdaterListActivity.getInstance();
			if(currentActivity != null) {
				Log.d(TAG, "current activity is not null. Remove " + packageName);
				currentActivity.updateNewInstalledInList(packageName);
			}
		}
	}
}
