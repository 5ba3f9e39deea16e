/*
 * Checks a remote XML feed for newer versions of this app and of related packages, and reports the
 * result through a bound Messenger client or a status-bar notification. start builds the feed URL
 * and broadcast action and then starts the service; onStart launches checkForUpdates on a worker
 * thread. That thread downloads updates.xml, parses it with UpdateXMLHandler, and compares each
 * entry with the installed package. It saves the list, with the main update at index 0 and the
 * related updates after it, to a private file and then notifies. The static getters read the
 * in-memory results from the last successful check, or fall back to that file.
 */
package ph.com.calmebex.updater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ph.com.calmebex.util.Log;
import ph.com.calmebex.util.SmartApplication;

/**
 * Results, client and service instance are held in static fields, so the getters work without a
 * bound service and share data with the check thread.
 */
public class UpdaterService extends Service {
	private static final String TAG = "UpdaterService";
	private static boolean DEBUG = SmartApplication.isDebug;
	/**
	 * Status codes produced by getUpdateStatus; STATUS_DISABLE_APPLICATION outranks every other
	 * status.
	 */
	public static final int STATUS_UP_TO_DATE = 0;
	public static final int STATUS_OPTIONAL_UPDATE_AVAILABLE = 1;
	public static final int STATUS_MANDATORY_UPDATE_AVAILABLE = 2;
	public static final int STATUS_DISABLE_APPLICATION = -1;
	/**
	 * setBroadcastFilters replaces this with the package name plus ".REFRESH" when start runs, so
	 * code that reads it before start sees the default.
	 */
	public static String BROADCAST_REFRESH = "ph.com.calmebex.update.REFRESH";
	// set while an update check is running
	private static boolean bIsBusy = false;
	/**
	 * Ends with a slash, as built by setUpdateURL; checkForUpdates appends "updates.xml", so this
	 * must be set before a check runs.
	 */
	private static String updateURL;

	// file where the updates get stored
	public static final String UPDATEOBJECT_FILENAME = "Updates.dat";

	// Alarm Intervals
	static final int ALARM_INTERVAL_HOURLY = 1;
	static final int ALARM_INTERVAL_DAILY = 2;

	// Main Update and its updates
	private static UpdateObject mainUpdate;
	/**
	 * Related updates only, without the main entry; set only after a parse completes.
	 */
	private static ArrayList<UpdateObject> relatedUpdates;
	/**
	 * Set in onStart and cleared in onDestroy; a failed check uses it to stop the running service.
	 */
	private static UpdaterService sCurrentService;

	/**
	 * The URL and broadcast action are set before startService because onStart begins a check that
	 * reads updateURL.
	 */
	public static void start(Context context) {
		String url = Constants.UPDATER_URL;
		Log.d(TAG, url);
		setUpdateURL(context, url);
		setBroadcastFilters(context.getPackageName());
		Intent i = new Intent(context, UpdaterService.class);
		context.startService(i);
		// setup refresh alarm
		UpdateAlarmReceiver.setupAlarmInterval(context);
	}

	/**
	 * Trims one trailing slash, then appends package and SDK level; for example "base/" with
	 * package "pkg" on SDK 8 gives "base/pkg/8/".
	 */
	public static synchronized void setUpdateURL(Context context, String url) {
		// ensure that no slash is at the end
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		String package_name = context.getPackageName();
		updateURL = url + '/' + package_name + '/' + Build.VERSION.SDK + '/';
		Log.d(TAG, "setUpdateURL: " + updateURL);
	}

	/**
	 * Falls back to entry 0 of the saved list when no check has completed in memory; that result
	 * is not cached, so each fallback rereads the file. Returns null when the file can't be read.
	 */
	public static synchronized UpdateObject getMainUpdate(Context context) {
		UpdateObject mainUpdateObject = mainUpdate;
		if (mainUpdateObject == null) {
			ArrayList<UpdateObject> updateObjects = retrieveUpdateList(context);
			if (updateObjects == null) {
				return null;
			} else {
				mainUpdateObject = updateObjects.get(0);
			}
		}
		return mainUpdateObject;
	}

	/**
	 * When relatedUpdates is set, the returned list is that same list, so callers share it with
	 * the service.
	 */
	public static synchronized ArrayList<UpdateObject> getRelativeAppUpdates(
			Context context) {
		ArrayList<UpdateObject> relatedAppUpdates = relatedUpdates;
		if (relatedAppUpdates == null) {
			relatedAppUpdates = retrieveUpdateList(context);
			if (relatedAppUpdates == null) {
				return null;
			} else {
				// Index 0 is the main update, as written by checkForUpdates, so removing it leaves
				// only related updates.
				relatedAppUpdates.remove(0);
			}
		}
		return relatedAppUpdates;
	}

	/**
	 * Returns an empty string when nothing is in memory and the file can't be read.
	 */
	public static String getDetails(Context context) {
		UpdateObject update = mainUpdate;
		if (update == null) {
			ArrayList<UpdateObject> objects = retrieveUpdateList(context);
			if (objects == null) {
				return "";
			} else {
				update = objects.get(0);
			}
		}
		return update.description;
	}

	/**
	 * Re-checks the installed version before deriving the status, so an app installed since the
	 * last check reads as up to date; with no data at all the result is STATUS_UP_TO_DATE.
	 */
	public static int getMainUpdateStatus(Context context) {
		int status = STATUS_UP_TO_DATE;
		UpdateObject mainUpdate = UpdaterService.mainUpdate;
		if (mainUpdate == null) {
			ArrayList<UpdateObject> objects = retrieveUpdateList(context);
			if (objects == null) {
				return status;
			} else {
				mainUpdate = objects.get(0);
			}
		}
		mainUpdate.currentVersionUpdated = UpdaterService.isUpdated(mainUpdate,
				context.getPackageManager());
		return getUpdateStatus(mainUpdate);
	}

	/**
	 * Status comes from the flags stored when the list was built and is not re-checked; it is
	 * STATUS_UP_TO_DATE when there is no data or no entry matches package_name.
	 */
	public static int getComponentUpdateStatus(Context context,
			String package_name, PackageManager packageManager) {
		int status = STATUS_UP_TO_DATE;
		ArrayList<UpdateObject> relatedUpdates = UpdaterService.relatedUpdates;
		if (relatedUpdates == null) {
			relatedUpdates = retrieveUpdateList(context);
			if (relatedUpdates == null)
				return status;
			relatedUpdates.remove(0);
		}
		// look for right update object
		UpdateObject currentUpdateObject = null;
		// The first entry with a matching package name is used.
		for (UpdateObject update : relatedUpdates) {
			if (update.package_name.equals(package_name)) {
				currentUpdateObject = update;
				break;
			}
		}
		if (currentUpdateObject == null)
			return status;
		else
			return getUpdateStatus(currentUpdateObject);
	}

	/**
	 * The check does network I/O, so it runs on its own thread and the caller is not blocked; no
	 * thread is started while a check is marked busy.
	 */
	public void startUpdateCheck(final Context context,
			final PackageManager packageManager) {

		Log.d(TAG, "bIsBusy: " + bIsBusy);

		if (!bIsBusy) {
			Log.d(TAG, "Starting new thread");
			new Thread(new Runnable() {
				public void run() {
					checkForUpdates(context, packageManager);
				}
			}).start();
		}
	}

	/**
	 * True when the installed versionCode is at least the feed's: a feed value of 12 against
	 * installed 12 gives true, against installed 11 gives false. A package that is not installed
	 * gives false.
	 */
	public static boolean isUpdated(UpdateObject updateObject,
			PackageManager packageManager) throws NullPointerException {
		String package_name = updateObject.package_name;
		int version = updateObject.versionCode;
		boolean bIsupdated = false;
		// check against xml
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					package_name, 0);
			if (version <= packageInfo.versionCode)
				bIsupdated = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return bIsupdated;
	}

	/**
	 * Uses BROADCAST_REFRESH as it stands at call time, after any change made by
	 * setBroadcastFilters.
	 */
	protected static void sendRefreshBroadcast(Context context) {
		Intent i = new Intent(BROADCAST_REFRESH);
		context.sendBroadcast(i);
	}

	/**
	 * Every exception is caught here; failures are reported to the client in finally, while
	 * success reports through checkNewUpdate.
	 */
	private synchronized void checkForUpdates(final Context context,
			final PackageManager packageManager) {

		// Only logged as is when no exception occurs; any caught exception replaces it.
		Exception exceptionOccurred = new Exception();
		boolean bSuccessfullyDownloaded = true;
		bIsBusy = true;

		// From here on relatedUpdates is null until this check succeeds, so the getters fall back
		// to the saved file for related updates, even if this check fails.
		relatedUpdates = null;
		DefaultHttpClient httpClient = null;

		try {
			// get XMLReader & XML scheme
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// do not resolve external entities in the downloaded XML
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Create a new request to download file at specified URL
			HttpGet request = new HttpGet();
			Log.d(TAG, Uri.encode(updateURL + "updates.xml", ":/"));
			// Uri.encode leaves ':' and '/' unencoded so the scheme and path separators survive,
			// while characters such as spaces are percent-encoded.
			request.setURI(new URI(Uri.encode(updateURL + "updates.xml", ":/")));
			// Set connection timeouts
			HttpParams httpParams = new BasicHttpParams();
			// Allows 30 seconds for connecting and 30 seconds between reads of response data.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			httpClient = new DefaultHttpClient(httpParams);
			// Fetch the response from HTTPClient
			HttpResponse response = httpClient.execute(request);
			// set contentHandler
			UpdateXMLHandler myXMLHandler = new UpdateXMLHandler();
			xr.setContentHandler(myXMLHandler);
			int response_code = response.getStatusLine().getStatusCode();
			// Only a 200 response is parsed. Any other code is signalled with
			// NullPointerException, which finally reports to the client as MSG_UPDATED, not
			// MSG_UPDATE_CHECK_FAIL.
			if (200 == response_code) {
				xr.parse(new InputSource(response.getEntity().getContent()));
				Log.d(TAG, "parsing finished");
			} else {
				Log.d(TAG, "response is not 200");
				throw new NullPointerException();
			}
			// An incomplete parse takes the same NullPointerException path as a non-200 response.
			if (myXMLHandler.isParseComplete()) {
				// retrieve list
				mainUpdate = myXMLHandler.getMainUpdate();
				relatedUpdates = myXMLHandler.getComponentUpdateList();
				// check if has update
				boolean checkNewUpdates = true;
				mainUpdate.currentVersionUpdated = UpdaterService
						.isUpdated(mainUpdate, packageManager);

				// set mandatory status
				mainUpdate.isMandatory = UpdaterService.isMandatory(mainUpdate,
						packageManager);
				// Entries that are already current are deselected; the others keep the selection
				// the handler gave them.
				if (mainUpdate.currentVersionUpdated)
					mainUpdate.selected = false;
				// related updates
				for (UpdateObject update : relatedUpdates) {
					update.currentVersionUpdated = UpdaterService.isUpdated(
							update, packageManager);
					// set selection
					if (update.currentVersionUpdated) {
						update.selected = false;
					} else {
						checkNewUpdates = false;
					}
				}
				Log.d(TAG, "xml checking finished" + " + " + "saving to file");
				// saving to file
				ArrayList<UpdateObject> updates = (ArrayList<UpdateObject>) relatedUpdates
						.clone();
				updates.add(0, mainUpdate);
				writeUpdateListToFile(context, updates);
				Log.d(TAG, "initialize check new update");
				checkNewUpdate(context, checkNewUpdates);
			} else {
				Log.d(TAG, "isParse is false");
				throw new NullPointerException();
			}
		} catch (SAXException e) {
			bSuccessfullyDownloaded = false;
			exceptionOccurred = e;
			e.printStackTrace();
		} catch (SocketException e) {
			bSuccessfullyDownloaded = false;
			exceptionOccurred = e;
			e.printStackTrace();
		} catch (IOException e) {
			bSuccessfullyDownloaded = false;
			exceptionOccurred = e;
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			bSuccessfullyDownloaded = false;
			exceptionOccurred = e;
			e.printStackTrace();
		}
		// catch NullPointerException thrown for a non-200 response or an
		// incomplete parse
		catch (NullPointerException e) {
			bSuccessfullyDownloaded = false;
			exceptionOccurred = e;
			e.printStackTrace();
		} catch (Exception e) {
			bSuccessfullyDownloaded = false;
			exceptionOccurred = e;
			e.printStackTrace();
		} finally {
			Log.d(TAG, "Finally " + exceptionOccurred);
			// Cleared on success and on failure, so a later startUpdateCheck can start a new
			// thread.
			bIsBusy = false;
			if (httpClient != null) {
				// Releases the connections held by this client.
				httpClient.getConnectionManager().shutdown();
			}
			// notify that an error has occurred
			if (!bSuccessfullyDownloaded) {
				Messenger client = mClient;
				if (client != null) {
					Log.d(TAG, "mClient is not null");
					Message msg = Message.obtain();
					if (exceptionOccurred instanceof NullPointerException) {
						Log.d(TAG, "exception is NullPointer");
						msg.what = MSG_UPDATED;
					} else {
						Log.d(TAG, "exception is NOT NullPointer");
						msg.what = MSG_UPDATE_CHECK_FAIL;
					}
					try {
						Log.d(TAG, "Finally send message to client " + msg.what);
						client.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Log.d(TAG, "mClient is null");
				}
				// The service stops itself only after a failed check.
				if (UpdaterService.sCurrentService != null) {
					UpdaterService.sCurrentService.stopSelf();
				}

			}
		}
	}

	/**
	 * Main up to date with all related packages current sends MSG_UPDATED. Any other result,
	 * including a disabled app or an outdated related package, goes to notifyNewUpdate.
	 */
	private static void checkNewUpdate(Context context, boolean checkNewUpdates) {
		int update_status = getMainUpdateStatus(context);
		sendRefreshBroadcast(context);
		// notify
		if (update_status == STATUS_UP_TO_DATE && checkNewUpdates) {
			notifyUpdated(context); // up to date
		} else {
			notifyNewUpdate(context, update_status); // !updated
		}
	}

	/**
	 * Sends nothing when no client is registered.
	 */
	private static void notifyUpdated(Context context) {
		if (mClient != null) {
			Message msg = Message.obtain(null, MSG_UPDATED);
			try {
				mClient.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A registered client gets the message in place of a notification.
	 */
	private static void notifyNewUpdate(Context context,
			int main_update_status) {
		if (mClient != null) {
			Message msg = Message.obtain(null, MSG_UPDATE_CHECK_OK);
			try {
				mClient.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else { // notify user
			notifyUser(context, main_update_status);
		}

	}

	/**
	 * With no client, a notification appears only if the list activity isn't showing and the main
	 * status is not up to date, so an outdated related package alone shows nothing.
	 */
	private static void notifyUser(Context context, int main_update_status) {
		// check that activity is not already visible and
		// that the update check
		// didn't have a negative result
		if (UpdaterListActivity.getInstance() == null
				&& main_update_status != STATUS_UP_TO_DATE) {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			int icon = R.drawable.stat_notify_update;
			CharSequence tickerText = "Updates Available";
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			CharSequence contentTitle = "Updates Available";
			CharSequence contentText = "Updates are available for download";

			String s = context.getPackageName() + ".UPDATERMAIN";

			Intent notificationIntent = new Intent(context,
					UpdaterActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Auto-cancel removes the notification when tapped; insistent repeats its sound until
			// it is seen.
			notification.flags = Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_INSISTENT;
			notification.setLatestEventInfo(context, contentTitle,
					contentText, contentIntent);

			// The fixed ID 1 makes each new notification replace the previous one.
			mNotificationManager.notify(1, notification);
		}

	}

	private static void setBroadcastFilters(String package_name) {
		BROADCAST_REFRESH = package_name + ".REFRESH";
	}

	/**
	 * Returns the list saved by writeUpdateListToFile, main update first, or null if the file is
	 * missing, unreadable or holds an unknown class.
	 */
	private static ArrayList<UpdateObject> retrieveUpdateList(Context context) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(UPDATEOBJECT_FILENAME);
			ObjectInputStream ois = new ObjectInputStream(fis);
			return (ArrayList<UpdateObject>) ois.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Write errors are only logged; the in-memory fields still hold the results of the check.
	 */
	private static void writeUpdateListToFile(Context context,
			ArrayList<UpdateObject> updates) {
		FileOutputStream fos;

		try {
			fos = context.openFileOutput(UPDATEOBJECT_FILENAME,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos;
			oos = new ObjectOutputStream(fos);
			oos.writeObject(updates);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * True when the feed's baseline_version is above the installed versionCode: baseline 10
	 * against installed 9 gives true, against installed 10 gives false. A package that is not
	 * installed gives false.
	 */
	private static boolean isMandatory(UpdateObject updateObject,
			PackageManager packageManager) {
		String package_name = updateObject.package_name;
		int version = updateObject.baseline_version;
		boolean bIsMandatory = false;

		// check against xml
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					package_name, 0);
			if (version > packageInfo.versionCode)
				bIsMandatory = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return bIsMandatory;
	}

	/**
	 * Checks in priority order: a disabled version, then up to date, then mandatory, otherwise
	 * optional.
	 */
	private static int getUpdateStatus(UpdateObject updateObject) {
		int status = STATUS_UP_TO_DATE;
		if (updateObject.disableCurrentVersion)
			status = STATUS_DISABLE_APPLICATION;
		else if (updateObject.currentVersionUpdated)
			status = STATUS_UP_TO_DATE;
		else if (updateObject.isMandatory)
			status = STATUS_MANDATORY_UPDATE_AVAILABLE;
		else
			status = STATUS_OPTIONAL_UPDATE_AVAILABLE;
		return status;
	}

	/**
	 * Messages exchanged with the bound client
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_UPDATE_CHECK_OK = 3;
	public static final int MSG_UPDATE_CHECK_FAIL = 4;
	public static final int MSG_UPDATED = 5;
	public static final int MSG_START_UPDATE = 6;

	/**
	 * Written on the handler's thread and read on the check thread; volatile makes each write
	 * visible to the other thread.
	 */
	private static volatile Messenger mClient = null;

	/**
	 * Created in onBind, so it handles client messages on the thread that called onBind.
	 */
	private static class ServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				// Stores the client's reply Messenger and asks the client to start an update with
				// MSG_START_UPDATE; the service itself starts no check here.
				mClient = msg.replyTo;
				// start update
				Message msgUpdate = Message.obtain(null, MSG_START_UPDATE);
				try {
					mClient.send(msgUpdate);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "mClient is not null");
				break;
			case MSG_UNREGISTER_CLIENT:
				mClient = null;
				Log.d(TAG, "mClient is null ");
				break;

			default:
				break;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// Each bind gets a new Messenger and handler, and all of them write the same static
		// mClient.
		return (new Messenger(new ServiceHandler())).getBinder();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Set before the check starts so that a failed check can stop this instance.
		UpdaterService.sCurrentService = this;
		startUpdateCheck(this, this.getPackageManager());
	}

	@Override
	public void onDestroy() {
		UpdaterService.sCurrentService = null;
	}
}
