package ph.com.calmebex.util;

/**
 * android.util.Log, silent unless SmartApplication found the app debuggable.
 */
public class Log {

	public static void d(String tag, String msg) {
		if (SmartApplication.isDebug)
			android.util.Log.d(tag, msg);
	}
}
