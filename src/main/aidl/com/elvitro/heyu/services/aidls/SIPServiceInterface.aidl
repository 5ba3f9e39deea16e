package com.elvitro.heyu.services.aidls;

import com.elvitro.heyu.services.aidls.SIPConnectionInterface;
import com.elvitro.heyu.services.aidls.SIPMessagesInterface;
import com.elvitro.heyu.services.aidls.SIPCallsInterface;

interface SIPServiceInterface {
	SIPConnectionInterface getSipConnectionManager();
	SIPMessagesInterface getSipMessagesManager();
	SIPCallsInterface getSipCallsManager();
}
