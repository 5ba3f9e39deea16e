/*
 * Sets the static isDebug flag once at app start from the debuggable bit of this app's own package
 * info, so other code can read it without a Context.
 */
package ph.com.calmebex.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SmartApplication extends Application {

    public static boolean isDebug = false;
    
    @Override
    public void onCreate() {
    	super.onCreate();    	
    	Context context = getApplicationContext();
    	
    	try {
    		PackageInfo pkginfo = context.getPackageManager().getPackageInfo(this.getPackageName(), 0);
    		int flags = pkginfo.applicationInfo.flags;
    		// Only the FLAG_DEBUGGABLE bit is tested; other flag bits are ignored.
    		if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
    			isDebug = true;
    		}
    		else {
    			isDebug = false;
    		}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, the flag stays false.
			isDebug = false;
		}
    	
    }
    
	
}
