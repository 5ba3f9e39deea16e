/*
 * Sends text messages and records incoming ones in the engine's history. sendMessage builds an
 * outgoing history event and sends through a one-off messaging session on the singleton engine,
 * but only with internet and an active registration. Otherwise the event is marked Failed, and it
 * is stored in any case. handleMessageEvent and handleMRSPEvent store incoming text as history
 * events and show an SMS notification.
 */
package com.elvitro.heyu.services.managers;

import android.content.Context;

import com.elvitro.heyu.R;
import com.elvitro.heyu.services.aidls.SIPMessagesInterface;
import com.gartevex.connect.Engine;
import com.gartevex.connect.utils.ConnectUtils;

import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.model.NgnHistorySMSEvent;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.sip.NgnMsrpSession;
import org.fenvavia.ngn.utils.NgnDateTimeUtils;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;

public class SIPMessagesManager extends SIPMessagesInterface.Stub {
	
	private INgnSipService mSipService;
	private Engine engine;
	private Context context;

	public SIPMessagesManager(Context context, Engine engine)
	{
		mSipService = engine.getSipService();
		
		this.engine = engine;
		this.context = context;
	}

	@Override
	public boolean sendMessage(String content, String sRemoteParty) {
		boolean ret = false;

		NgnHistorySMSEvent e = new NgnHistorySMSEvent(sRemoteParty, NgnHistoryEvent.StatusType.Outgoing);
		// Outgoing messages are recorded as already seen.
		e.setSeen(true);
		e.setContent(content);
		
		// use main engine, from sipService
		INgnSipService mainSipService = Engine.getInstance().getSipService();

		// Without internet or registration, no session is created and the event is saved as
		// Failed.
		if(ConnectUtils.hasInternet(context) && mainSipService.isRegistered()){
			String remotePartyUri = NgnUriUtils.makeValidSipUri(sRemoteParty);
			NgnMessagingSession imSession = NgnMessagingSession.createOutgoingSession(mainSipService.getSipStack(), remotePartyUri);
			
			try {
				// Both a false return and an exception mark the event Failed and leave ret false.
				if (!imSession.sendTextMessage(content)) {
					e.setStatus(NgnHistoryEvent.StatusType.Failed);
				} else {
					ret = true;
				}
			} catch (Exception ex) {
				e.setStatus(NgnHistoryEvent.StatusType.Failed);
			}

			// The session is released after both the success and the failure outcome.
			NgnMessagingSession.releaseSession(imSession);

		} else {
			e.setStatus(NgnHistoryEvent.StatusType.Failed);
		}

		// The event is stored whatever the outcome, so failed sends also appear in history.
		engine.getHistoryService().addEvent(e);
		
		return (ret);
	}

	@Override
	public void handleMessageEvent(int status, String content,
			String remoteParty, String receivedDate, int smsRefNo, int smsSeqNo,
			int smsMaxNo) {
		
		NgnHistorySMSEvent event = new NgnHistorySMSEvent(remoteParty,
				NgnHistoryEvent.StatusType.Incoming);

		event.setContent(content);
		event.setStartTime(NgnDateTimeUtils.parseDate(receivedDate)
				.getTime());

		// The reference, sequence and maximum numbers are kept with the event.
		event.setUdhParams(smsRefNo, smsSeqNo, smsMaxNo);
		
		String contactId = ConnectUtils.getContactId(context, remoteParty);
		String displayName = null;
		
		// A known contact supplies the display name; otherwise the user part of the remote party
		// is formatted with "+63" as the default country code.
		if(contactId != null){
			displayName = ConnectUtils.getDisplayName(context,contactId);
		} else {
			String defaultCountryCode = "+63";
			displayName = ConnectUtils.getFormattedMobileNumber(NgnUriUtils.getUserName(remoteParty), defaultCountryCode);
		}

		engine.getHistoryService().addEvent(event);
		
		// An empty or null body shows "New message" instead of the content.
		engine.showSMSNotif(R.drawable.sms_25,
				displayName,
				NgnStringUtils.isNullOrEmpty(event
						.getContent()) ? "New message"
						: event.getContent());
		
	}
	

	@Override
	public void handleMRSPEvent(long sessionId, String content) {
		NgnMsrpSession session = NgnMsrpSession.getSession(sessionId);
		
		// Events for an unknown MSRP session id are dropped without a history entry.
		if(session != null){
			// Only the user name of the session's remote URI is stored as the party.
			NgnHistorySMSEvent event = new NgnHistorySMSEvent(NgnUriUtils.getUserName(session.getRemotePartyUri()), NgnHistoryEvent.StatusType.Incoming);
			event.setContent((content != null) ? content : NgnStringUtils.nullValue());
			
			engine.getHistoryService().addEvent(event);

			engine.showSMSNotif(R.drawable.sms_25,
					"New message");
		}
	}
}
