/*
 * Implements the calls AIDL stub, which places outgoing audio/video calls and reacts to invite
 * events by updating call notifications and tones. makeCall turns the target into a SIP URI and,
 * for tel: URIs, tries an ENUM lookup. It then opens the call screen for the new session, holds
 * another active call and dials. handleCallEvent maps the event and media type names to enums and
 * drives the engine's notification and sound services for audio/video sessions only. makeCall runs
 * on the singleton from Engine.getInstance(), while event handling uses the engine passed to the
 * constructor.
 */
package com.elvitro.heyu.services.managers;

import android.content.Context;
import android.content.Intent;

import com.elvitro.heyu.R;
import com.elvitro.heyu.services.aidls.SIPCallsInterface;
import com.gartevex.connect.Engine;
import com.gartevex.connect.activities.ActivityAV;

import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnUriUtils;

public class SIPCallsManager extends SIPCallsInterface.Stub {

	private INgnSipService mSipService;
	private Engine engine;
	private Context context;

	public SIPCallsManager(Context context, Engine engine)
	{
		mSipService = engine.getSipService();
		
		this.engine = engine;
		this.context = context;
	}
	
	@Override
	public boolean makeCall(String remoteUri, String mediaType,
			boolean forceSipToCs) {
		
		// Dialing uses the singleton engine's SIP service and configuration, not the engine field.
		Engine mainEngine = (Engine)Engine.getInstance();
		INgnSipService mainSipService = mainEngine.getSipService();
		INgnConfigurationService mainConfigurationService = mainEngine.getConfigurationService();
		
		boolean _success;
		final String validUri = NgnUriUtils.makeValidSipUri(remoteUri);
		
		// An input that cannot become a SIP URI fails at once: no session is created and no
		// activity is started.
		if(validUri==null) {
			_success = false;
		}
		else {
			String callee = validUri;
			final NgnAVSession avSession;
	
			// If the stack is null, no phone number can be extracted, or the ENUM query returns
			// null, callee stays the tel: URI.
			if (validUri.startsWith("tel:")) {
				// resolve the phone number through ENUM when possible
				NgnSipStack sipStack = mainSipService.getSipStack();
				if (sipStack != null) {
					String _phoneNumber = NgnUriUtils.getValidPhoneNumber(validUri);
					if (_phoneNumber != null) {
						String enumDomain = 
							mainConfigurationService.getString(NgnConfigurationEntry.GENERAL_ENUM_DOMAIN, "e164.org");
						final String enumUri = sipStack.dnsENUM("E2U+SIP", _phoneNumber, enumDomain);
						if (enumUri != null) {
							callee = enumUri;
						}
					}
				}
			}
			
			//format uri
			String formattedURI = NgnUriUtils.getFormattedURI(callee, "+63");
			
			// Enum valueOf throws IllegalArgumentException unless mediaType exactly matches a
			// constant name.
			avSession = NgnAVSession.createOutgoingSession(mainSipService.getSipStack(), NgnMediaType.valueOf(mediaType));
			avSession.setRemotePartyUri(formattedURI);
			
			if(forceSipToCs) {
				// With forceSipToCs the session carries a user=phone capability.
				avSession.addCaps("user", "phone");
			}
			//open activity
			Intent intent = new Intent(context, ActivityAV.class);
			// The call screen finds the session through the "id" extra, passed as a string, and it
			// opens before dialing starts.
			intent.putExtra("id", Long.toString(avSession.getId()));
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			
			//get the first active call AND NOT this call
			NgnAVSession toHoldSession = NgnAVSession.getFirstActiveCallAndNot(avSession.getId());
			if(toHoldSession != null) {
				toHoldSession.holdCall();
			}
			
			// The result reflects only the dial attempt; the call screen is already open even when
			// this returns false.
			_success = avSession.makeCall(formattedURI);
		}
		
		return _success;
	}
	
	@Override
	public boolean handleCallEvent(long id, String eventType, String mediaType)
	{
		boolean handled = false;
		
		// Both valueOf calls throw on names that are not enum constants.
		NgnInviteEventTypes callEventType = NgnInviteEventTypes.valueOf(eventType);
		NgnMediaType callMediaType = NgnMediaType.valueOf(mediaType);
		
		// Event types not listed here skip all handling and return false.
		switch (callEventType) {
			case INCOMING:
			case INPROGRESS:
			case RINGING:
			case EARLY_MEDIA:
			case CONNECTED:
			case TERMINATED:
			case TERMWAIT: {
				if(NgnMediaType.isAudioVideoType(callMediaType)) {
					switch(callEventType) {
					case TERMINATED:
					case TERMWAIT:
						// Both ended states refresh the notification and silence both the ringback
						// tone and the ring tone.
						engine.refreshAVCallNotif(R.drawable.phone_call_25);
						engine.getSoundService().stopRingBackTone();
						engine.getSoundService().stopRingTone();
						break;
						
					case EARLY_MEDIA:
					// Early media is treated exactly like a connected call.
					case CONNECTED:
						// call established
						engine.showAVCallNotif(R.drawable.phone_call_25, context.getString(R.string.string_incall));
						engine.getSoundService().stopRingBackTone();
						engine.getSoundService().stopRingTone();
						break;
						
					case INPROGRESS:
						engine.showAVCallNotif(R.drawable.phone_call_25, context.getString(R.string.string_call_outgoing));
						break;
						
					case RINGING:
						engine.getSoundService().startRingBackTone();
						break;
						
					case INCOMING:
						NgnAVSession session = NgnAVSession.getSession(id);
						// If no session has this id, nothing is shown and the method returns
						// false.
						if(session != null) {
							engine.showAVCallNotif(R.drawable.phone_call_25, context.getString(R.string.string_call_incoming));
							// show the call screen
							ActivityAV.receiveCall(context, session);
							engine.getSoundService().startRingTone();
							
							handled = true;
						}
						break;
					}
				}
				else if(NgnMediaType.isFileTransfer(callMediaType)) {
					// not handled
				}
				else if(NgnMediaType.isChat(callMediaType)) {
					// not handled
				}
			}
		}
		
		// True only for an incoming audio/video event whose session exists; file transfer and chat
		// events return false.
		return handled;
	}

}
