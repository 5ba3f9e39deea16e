package com.elvitro.heyu.services.aidls;

interface SIPConnectionInterface {
	void sipLogin();
	void sipLogout();
	void handleSipLoginEvent(boolean bTrying);
}
