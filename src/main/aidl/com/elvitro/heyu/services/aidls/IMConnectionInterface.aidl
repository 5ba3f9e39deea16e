package com.elvitro.heyu.services.aidls;

interface IMConnectionInterface {
	void resetConnection();
	void connect();
	void disconnect();
	boolean isConnected();
	boolean isAuthenticated();
	void login(String account, String pw);
	void startFalloverReconnect();
	void killSwitch();
	void turnOffKillSwitch();
}
