package com.elvitro.heyu.services.aidls;

interface SIPCallsInterface {
	boolean makeCall(String remoteUri, String mediaType, boolean forceSipToCs);
	boolean handleCallEvent(long id, String eventType, String mediaType);
}
