// Stand-in for the SIP engine's native service base: the Service the engine starts on start()
// (see NgnEngine.getNativeServiceClass()). It adds nothing to android.app.Service.
package org.fenvavia.ngn;

import android.app.Service;

public abstract class NgnNativeService extends Service {
}
