// Stand-in for the SIP engine's camera producer: no camera; it only reports the configured choice of
// the front-facing camera (GENERAL_USE_FFC).
package org.fenvavia.ngn.media;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;

public class NgnCameraProducer {
	public static boolean isFrontFacingCameraEnabled() {
		return NgnEngine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.GENERAL_USE_FFC, false);
	}
}
