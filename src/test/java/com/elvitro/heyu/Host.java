package com.elvitro.heyu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.fenvavia.ngn.NgnEngine;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;

import ph.com.calmebex.updater.UpdaterService;

/**
 * The host under Robolectric: points the app at this machine, creates each service the app starts or binds (one
 * instance a class, as Android does), and runs each activity the app starts.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	public Activity current;
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<ActivityController<? extends Activity>, Activity> callers = new HashMap<ActivityController<? extends Activity>, Activity>();

	public Host() {
		IMConstants.GEO_API = "http://127.0.0.1/v1/country";
		// internal storage has room (Robolectric's StatFs reports none): 512 MB free
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 131072, 131072);
		SystemProviders.install();
		bindable(new Intent(app, BabbleIMService.class));
		bindable(new Intent(app, BabbleIMService.class).setAction(BabbleIMService.ACTION_SIP_SERVICE));
		bindable(new Intent(app, UpdaterService.class));
	}

	/** The binder is made when the client asks for its interface, by the service created then. */
	private void bindable(final Intent intent) {
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return service(intent).onBind(intent).queryLocalInterface(descriptor);
			}
		});
	}

	/** The sign-in that VerificationActivity posts: registers the chat account with a new h_password, returned. */
	public static String signIn(String number, String password) throws Exception {
		String hPassword = java.util.UUID.randomUUID().toString();
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(IMConstants.PROD_REG_API_HOST).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"username\":\"" + number + "\",\"password\":\"" + password
				+ "\",\"h_password\":\"" + hPassword + "\"}").getBytes("UTF-8"));
		if (c.getResponseCode() != 200) {
			throw new AssertionError(number + " signs in: " + c.getResponseCode());
		}
		return hPassword;
	}

	/** The sign-in a user makes: the launcher's verification screen, then the main screen, the account online. */
	public ViewPagerFragmentActivity signInOnScreen(String number, String password) throws Exception {
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		((TextView) current.findViewById(R.id.editMsisdn)).setText(number);
		((TextView) current.findViewById(R.id.editPassword)).setText(password);
		current.findViewById(R.id.btnNext).performClick();
		if (!waitFor(30000, () -> current instanceof ViewPagerFragmentActivity && online())) {
			throw new AssertionError(number + " signs in on the verification screen");
		}
		return (ViewPagerFragmentActivity) current;
	}

	/** The sign-in on the verification screen after Settings, Log out of the account signed in on main, if any. */
	public ViewPagerFragmentActivity signInOnScreen(ViewPagerFragmentActivity main, String number, String password) throws Exception {
		if (main != null) {
			main.findViewById(R.id.settingsPanel).performClick();
			pump().findViewById(R.id.rl_item5).performClick();
			pump();
		}
		return signInOnScreen(number, password);
	}

	/**
	 * Another user's client: a plain Smack connection, signed in, made outside the app's connection manager, which
	 * takes each connection made in this JVM for its own.
	 */
	public XMPPConnection peer(String number, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, IMConstants.IM_SERVICE_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setReconnectionAllowed(false);
		XMPPConnection c = new XMPPConnection(config);
		Service im = services.get(BabbleIMService.class);
		ConnectionCreationListener manager = im == null ? null : (ConnectionCreationListener) IMServiceInterface.Stub
				.asInterface(im.onBind(new Intent(app, BabbleIMService.class))).getConnectionManager();
		Connection.removeConnectionCreationListener(manager);
		try {
			c.connect();
		} finally {
			if (manager != null) {
				Connection.addConnectionCreationListener(manager);
			}
		}
		c.login(number, signIn(number, password), "peer");
		return c;
	}

	public boolean online() {
		Connection c = ((BabbleIMService) service(new Intent(app, BabbleIMService.class))).getConnection();
		return c != null && c.isAuthenticated();
	}

	/**
	 * As the app's process ends: its screens gone, logged out, the (static) kill switch off again with no password, so nothing
	 * reconnects, and the manager gone from Smack's static list, which would give it the next test's connections.
	 */
	public void endSession(IMConnectionInterface connections) throws Exception {
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			end(c);
		}
		connections.killSwitch();
		((BabbleIMApplication) app).setPassword(null);
		connections.turnOffKillSwitch();
		Connection.removeConnectionCreationListener((ConnectionCreationListener) connections);
	}

	/** The SIP engine is a process-wide singleton: the next getInstance makes a new one for this test's application. */
	public static void newEngine() throws Exception {
		java.lang.reflect.Field f = NgnEngine.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	public Service service(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			Service s = services.get(cls);
			if (s == null) {
				// kept before onCreate, which runs no looper (pending binds ask for this service); the starts
				// asked so far come before the binds, as on a device
				s = Robolectric.buildService(cls.asSubclass(Service.class), intent).get();
				services.put(cls, s);
				s.onCreate();
				for (Intent i : new java.util.ArrayList<Intent>(ShadowHostContext.started)) {
					if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())
							&& ShadowHostContext.started.remove(i)) {
						s.onStartCommand(i, 0, 1);
					}
				}
			}
			return s;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public Activity launch(Intent intent) {
		return launch(intent, null);
	}

	/**
	 * With a caller, the activity was started for a result, which goes back to the caller when it finishes. The one
	 * under it pauses before it starts and stops after it is resumed, as on a device.
	 */
	private Activity launch(Intent intent, Activity caller) {
		ActivityController<? extends Activity> under = controller(current);
		if (under != null) {
			under.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
		activities.add(c);
		if (caller != null) {
			callers.put(c, caller);
			shadowOf(c.get()).setCallingActivity(caller.getComponentName());
		}
		current = c.setup().get();
		if (under != null) {
			under.stop();
		}
		pump();
		return current;
	}

	/** The controller of a running activity, for what the device does to it (the user leaves the app, comes back). */
	public ActivityController<? extends Activity> controller(Activity a) {
		for (ActivityController<? extends Activity> c : activities) {
			if (c.get() == a) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper, the services started meanwhile, the activities that finished, and the next activity
	 * started, if any, knowing the activity that started it for a result.
	 */
	public Activity pump() {
		shadowOf(Looper.getMainLooper()).idle();
		shadowApp.clearStartedServices();
		while (!ShadowHostContext.started.isEmpty()) {
			Intent s = ShadowHostContext.started.remove(0);
			if (s.getComponent() == null) {
				s.setComponent(resolve(s));
			}
			if (s.getComponent() != null) {
				service(s).onStartCommand(s, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		finished();
		Intent a = shadowApp.getNextStartedActivity();
		if (a != null && a.getComponent() != null && a.getComponent().getPackageName().equals(app.getPackageName())) {
			Activity caller = current;
			boolean forResult = false;
			for (ShadowActivity.IntentForResult r; caller != null && (r = shadowOf(caller).getNextStartedActivityForResult()) != null;) {
				forResult |= r.requestCode >= 0 && r.intent.filterEquals(a);
			}
			return launch(a, forResult ? caller : null);
		}
		return null;
	}

	/**
	 * Pauses and stops the activity if it is the current one (those under it were stopped when the next one started),
	 * and destroys it; its window goes at once, and the dialogs it leaves, as ActivityThread does.
	 */
	private void end(ActivityController<? extends Activity> c) {
		Activity a = c.get();
		activities.remove(c);
		if (a == current) {
			c.pause().stop();
		}
		try {
			a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
		} catch (IllegalArgumentException notAdded) {
			// finished before its window was added
		}
		WindowManagerGlobal.getInstance().closeAll(a.getActivityToken(), a.getClass().getName(), "Activity");
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
	}

	/**
	 * As Android: an activity that finished is paused, stopped and destroyed, its result goes back to the activity
	 * that started it for one, and the activity under it is the current one again, resumed.
	 */
	private void finished() {
		Activity top = current;
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			Activity a = c.get();
			if (a.isFinishing()) {
				end(c);
				Activity caller = callers.remove(c);
				if (caller != null) {
					shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				current = activities.isEmpty() ? current : activities.get(activities.size() - 1).get();
			}
		}
		if (current != top && controller(current) != null) {
			controller(current).restart().start().resume();
		}
	}

	private ComponentName resolve(Intent intent) {
		android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	private Class<? extends Activity> activityClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Pumps until the check holds or the time is up; returns whether it held. */
	public boolean waitFor(long millis, Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			pump();
			if (check.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public static String describe(View v, String indent) {
		StringBuilder sb = new StringBuilder(indent + v.getClass().getSimpleName());
		if (v.getId() > 0) {
			try {
				sb.append(" @").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException e) {
				sb.append(" #").append(Integer.toHexString(v.getId()));
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		}
		if (v.getVisibility() != View.VISIBLE) {
			sb.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		}
		sb.append('\n');
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				sb.append(describe(g.getChildAt(i), indent + "  "));
			}
		}
		return sb.toString();
	}
}
