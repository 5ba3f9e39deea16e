// Stand-in for the SIP engine's sound service: ring and ringback tones (none are played).
package org.fenvavia.ngn.services;

public interface INgnSoundService {
	void startRingTone();
	void stopRingTone();
	void startRingBackTone();
	void stopRingBackTone();
}
