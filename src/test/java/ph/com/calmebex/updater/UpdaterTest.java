package ph.com.calmebex.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitro.heyu.Host;
import com.elvitro.heyu.R;
import com.elvitro.heyu.activities.settings.SettingsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** Settings > check for updates against the local server's list: HeyU 2 (installed: 1) and Connect 3. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	private final Host host = new Host();

	/**
	 * Settings > check for updates. With notified, the user asks once the check of the first run has posted its notice:
	 * a check asked for while that one notifies gets no answer.
	 */
	private Activity checkFromSettings(boolean notified) throws Exception {
		Activity settings = host.launch(new Intent(host.app, SettingsActivity.class));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(!notified || host.waitFor(10000, () -> shadowOf(nm).getNotification(1) != null));
		settings.findViewById(R.id.rl_item2).performClick();
		host.waitFor(10000, () -> host.current instanceof UpdaterListActivity || ShadowDialog.getLatestDialog() != null);
		return host.current;
	}

	@After
	public void closeList() {
		// the list is found through a static instance: end it so later tests start from the check
		if (UpdaterListActivity.getInstance() != null) {
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(UpdaterListActivity.getInstance());
		}
	}

	@Test
	public void listsTheNewerAppAndInstallsItsDownload() throws Exception {
		// Connect is installed at its listed version, HeyU at 1: only HeyU is to be updated
		PackageInfo connect = new PackageInfo();
		connect.packageName = "com.gartevex.connect";
		connect.versionCode = 3;
		shadowOf(host.app.getPackageManager()).installPackage(connect);
		final Activity list = checkFromSettings(true);
		View main = list.findViewById(R.id.mainupdateRL);
		assertEquals("HeyU", ((TextView) main.findViewById(R.id.updateitem_name)).getText().toString());
		assertTrue(((CheckBox) main.findViewById(R.id.updateitem_check)).isChecked());
		assertEquals(0, ((ListView) list.findViewById(R.id.componentsLV)).getCount());

		list.findViewById(R.id.updateBtn).performClick();
		final TextView size = (TextView) main.findViewById(R.id.updateitem_filesize);
		assertTrue(host.waitFor(10000, () -> list.getString(R.string.item_downloaded).equals(size.getText().toString())));
		Intent install = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(list.getFilesDir(), "heyu-2.apk"), apk);
		assertTrue(new String(Files.readAllBytes(apk.toPath())).startsWith("Stand-in update package"));
		shadowOf(list).receiveResult(install, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void unreachableServerShowsTheCheckError() throws Exception {
		String url = Constants.UPDATER_URL;
		Constants.UPDATER_URL = "http://127.0.0.1:1";
		try {
			assertTrue(checkFromSettings(false) instanceof UpdaterActivity);
		} finally {
			Constants.UPDATER_URL = url;
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(host.app.getString(R.string.description_update_check_error), shadowOf(dialog).getMessage());
	}
}
