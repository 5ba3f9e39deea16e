package com.elvitro.heyu.services.aidls;

interface IMRosterInterface {
	void requestRoster();
	void sendPresence(int presence);
}
