/*
 * Puts the active SIP call on hold while a native phone call rings or is dialled, and resumes it
 * when the phone goes idle. Outgoing-call and phone-state broadcasts register one shared state
 * listener with the telephony service. That listener compares each state with the last one and
 * acts only on changes.
 */
package com.brivovik.sipmno.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.VCallSession;

public class NativeCallReceiver extends BroadcastReceiver {
	private static NativePhoneCallController controller;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SipLog.method(this, "onReceive");
		
		String action = intent.getAction();
		
		if(action != null && (action.equals(Intent.ACTION_NEW_OUTGOING_CALL) || action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))){
			TelephonyManager telephonyManager;
			
			// Created once and reused, so every broadcast passes the same listener object to the
			// telephony service.
			if(controller == null){
				controller = new NativePhoneCallController();
			}
			
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(controller, PhoneStateListener.LISTEN_CALL_STATE);
		}else{
			SipLog.error("Invalid action received");
		}
	}

	public class NativePhoneCallController extends PhoneStateListener{
		/**
		 * Starts as idle, so an initial idle report is dropped as a repeat.
		 */
		int lastState = TelephonyManager.CALL_STATE_IDLE;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			SipLog.message("onCallStateChanged :: state " + state + " incomingNumber :: " + incomingNumber);

			if(lastState == state){
				//No change, returning
				SipLog.message("Received same call state. Just ignoring it");
				return;
			}

			switch (state){
				case TelephonyManager.CALL_STATE_RINGING: {
					VCallSession vCall = SipManager.getManager().getCurrentCallSession();

					if(vCall != null){
						if (vCall.isOnHold() == false) {
							SipLog.message("Received native phone call. Need to put the ViMo active call on hold");

							vCall.pauseCall();
						} else {
							SipLog.message("STATE RINGING :: Call is already on hold");
						}
					}
					break;
				}
				case TelephonyManager.CALL_STATE_OFFHOOK:{
					VCallSession vCall = SipManager.getManager().getCurrentCallSession();

					// After ringing, the call was already paused when the phone rang, so answering
					// does nothing here. Coming from idle, off-hook means a native outgoing call.
					if(lastState != TelephonyManager.CALL_STATE_RINGING){
						//This code block indicates that off-hook state received due to outgoing native phone call
						if(vCall != null) {
							if (vCall.isOnHold() == false) {
								SipLog.message("Trying to make outgoing native call. Need to put the ViMo active call on hold");

								vCall.pauseCall();
							} else {
								SipLog.message("STATE OFFHOOK :: Call is already on hold");
							}
						}
					}
					break;
				}
				case TelephonyManager.CALL_STATE_IDLE:{
					//This code block indicates current native phone call ends. Need to check active session and resume

					VCallSession vCall = SipManager.getManager().getCurrentCallSession();

					if(vCall != null) {
						SipLog.message("Native phone call is disconnected. Need to resume ViMo active call");

						// Resumes any held session, whichever side put it on hold. For an incoming
						// call, ringing pauses, off-hook is skipped and idle resumes.
						if(vCall.isOnHold() == true){
							vCall.resumeCall();
						}else{
							SipLog.message("STATE IDLE :: Call is not on hold to resume");
						}
					}
					break;
				}
			}
			
			// Updated after every change that gets past the repeat check, and the off-hook branch
			// depends on it to tell answered calls from dialled ones.
			lastState = state;
		}
	}
}
