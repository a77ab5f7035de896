/*
 * Places an outgoing SIP call through one shared instance, waiting up to about thirty seconds for
 * the account and SIP core to be ready. makeCall2 stores the call parameters and starts a
 * one-second timer if none is running. It then reports 101 when account details are missing, 102
 * when the core is absent, or places the call and reports 103. handleSipRegistrationFailed and
 * startCall re-run makeCall2 with the stored parameters, and after thirty ticks the timer reports
 * 105 through handleSipRegistrationFailed. reset stops the timer and clears the parameters, which
 * ends the wait.
 */
package com.brivovik.sipmno.call;

import com.brivovik.sipmno.SipConfiguration;
import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.model.SipAuthInfo;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SipCallManager {
	private static final SipCallManager instance = new SipCallManager();
	
	private VSipCallListener listener;
	
	/**
	 * Non-null from a makeCall2 until the call is placed or abandoned, and isCallInProgress relies
	 * on this.
	 */
	private String number;
	private boolean video;
	private boolean secure;
	private Map<String, String> extraHeaders;
	
	/**
	 * Only timer ticks raise this, not retries, so thirty means roughly thirty seconds of waiting.
	 */
	private int retryCount = 0;
	private final Timer timer = new Timer();
	private TimerTask timerTask = null;
	
	public static SipCallManager getInstance(){
		return instance;
	}
	
	private void reset(){
		SipLog.method(this, "reset");
		
		number = null;
		video = false;
		secure = false;
		extraHeaders = null;
		retryCount = 0;
		if(timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	public void setListener(VSipCallListener listener){
		this.listener = listener;
	}
	
	public boolean isCallInProgress(){
		return (number != null);
	}
	
	public void makeCall2(final String number, final boolean video, final boolean secure, final Map<String, String> extraHeaders){
		SipLog.method(this, "makeCall :: " + number);
		
		if(listener == null){
			SipLog.error("SipCall Manager :: make Call :: Invalid call listener");
			
			return;
		}
		
		this.number = number;
		this.video = video;
		this.secure = secure;
		this.extraHeaders = extraHeaders;
		
		// A pending attempt keeps its running timer and count, and a repeated call only replaces
		// the stored parameters.
		if(timerTask == null){
			// Ticks once a second; gives up after 30 ticks without a placed call
			timerTask = new TimerTask() {
				@Override
				public void run() {
					if(30 > retryCount){
						SipLog.message("SipCallManager :: makeCall :: timer :: waiting for sip registration");
					}else{
						SipLog.error("SipCallManager :: makeCall :: timer :: timed out");
						
						handleSipRegistrationFailed(105);
						// The handler has reset the count for the next call; this tick adds nothing.
						return;
					}
					
					retryCount++;
				}
			};
			
			SipLog.message("SipCallManager :: makeCall :: timer :: scheduled timer");
			timer.scheduleAtFixedRate(timerTask, 1000, 1000);
		}
		
		SipAuthInfo sipAuthInfo = SipConfiguration.getInstance().getSipAuthInfo();
		
		// When extra headers are mandatory they must hold at least one entry, so an empty map
		// counts as missing account details.
		if(sipAuthInfo == null || sipAuthInfo.getUsername() == null || (sipAuthInfo.isxHeaderMandatory() && (sipAuthInfo.getxHeaders() == null || sipAuthInfo.getxHeaders().size() == 0))){
			listener.onCallEvent(101, null, null);
		}else{
			if(SipManager.getLinphoneCore() == null){
				listener.onCallEvent(102, null, null);
			}else{
				// The reset comes before placing the call so that the timer stops and the pending
				// parameters are cleared.
				reset();
				VCall call = SipManager.getManager().makeCall(number, video, secure, extraHeaders);
				listener.onCallEvent(103, null, call);
			}
		}
	}
	
	public void handleSipRegistrationFailed(int status){
		SipLog.method(this, "sipRegistrationFailed");
		
		if(listener == null){
			SipLog.error("SipCall Manager :: Sip Registration :: failed :: Invalid call listener");
			
			return;
		}
		
		// With retryCount at 12 this retries. At 30, as when the timer times out, it reports the
		// status and stops.
		if(30 > retryCount){
			SipLog.message("SipCallManager :: sipRegistrationFailed :: going to retry sip registration");
			
			makeCall2(number, video, secure, extraHeaders);
		}else{
			SipLog.error("SipCallManager :: sipRegistrationFailed :: failed");
			
			listener.onCallEvent(status, null, null);
			
			reset();
		}
	}
	
	public void startCall(){
		SipLog.method(this, "startCall :: " + number);
		
		makeCall2(number, video, secure, extraHeaders);
	}
}
