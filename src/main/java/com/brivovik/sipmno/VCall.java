package com.brivovik.sipmno;

import java.util.UUID;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Reason;

/**
 * A holder class for all Call related information. A call from one number to
 * another is represented by an instance of this class.
 */
public class VCall implements SipVariables {

    /**
	 * Is an app to app call or app using outside call plan
	 */
	private boolean appCall;

	private boolean callAnswered = false;

	/**
	 * Start timestamp of call
	 */
	private double callStartAt;

	/**
	 * Unique ID associated with a call
	 */
	private String callId;

	/**
	 * Call type
	 */
	private int callType;
	/**
	 * Caller identification
	 */
	private String callerId;
	
	/**
	 * Whether this is an incoming call
	 */
	private boolean incomingCall;

	private Call linphoneCall;

	/**
	 * Phone number of invited person
	 */
	private String remoteNumber;

	/**
	 * Source activity from which call was placed
	 */
	private Object source;

	/**
	 * Timestamp associated with call
	 */
	private double timestamp;

	/**
	 * Is video call or not
	 */
	private boolean videoCall = false;

	/**
	 * Constructor
	 *
	 * @param isIncomingCall
	 *            Boolean value defining if this is an incoming call or not
	 */
	public VCall(boolean isIncomingCall) {
        // Each call gets its own random ID and a creation timestamp. The answer time is kept
        // separately in callStartAt.
        setIncomingCall(isIncomingCall);
		this.setCallId(UUID.randomUUID().toString());
		setTimestamp(SipManager.getCurrentTime());
	}

	/**
	 * Accepts this call which it the current call in queue
	 */
	public boolean acceptCall() {
		// A repeat accept after the call was answered returns true without touching the Linphone
		// call again. callAnswered is set only by callStarted.
		if (callAnswered) {
			return true;
		}

		// Only a ringing call (IncomingReceived or PushIncomingReceived) can be accepted; in any
		// other state this returns false and changes nothing. setLinphoneCall must have run first.
		if (linphoneCall.getState() == Call.State.IncomingReceived
				|| this.getLinphoneCall().getState() == Call.State.PushIncomingReceived) {
			// callStarted runs before accept, so the start time is taken at acceptance. For
			// incoming calls it leaves callType alone, and the branches below set it.
			this.callStarted();
			if (this.isVideoCall()) {
				// Video calls are accepted with the call's own params plus video enabled, not with
				// a plain accept.
				CallParams callParams = this.linphoneCall.getParams();
				callParams.setVideoEnabled(true);
				this.linphoneCall.acceptWithParams(callParams);
				this.callType = 8;
			} else {
				this.linphoneCall.accept();
				this.callType = SipManager.getIncomingCallType(this.isAppCall());
			}
			return true;
		}
		return false;
	}

	public boolean busy() {
		if (this.getLinphoneCall().getState() == Call.State.IncomingReceived
				|| this.getLinphoneCall().getState() == Call.State.PushIncomingReceived) {
			linphoneCall.decline(Reason.Busy);
			return true;
		}
		return false;
	}

	public double callStartAt() {
	    return callStartAt;
    }

	/**
	 * Marks the call answered and stamps its start time. Only outgoing calls get their type
	 * recomputed here. VCallSession also calls this when it receives state 7.
	 */
	public void callStarted() {
	    this.callAnswered = true;
        // Call has been started
        this.callStartAt = SipManager.getCurrentTime();
        if(!this.isIncomingCall()) {
			if (this.videoCall) {
				this.callType = 6;
			} else {
				this.callType = SipManager.getCallType(this.isAppCall());
			}
		}
    }

	public String getCallId() {
		return callId;
	}

	public int getCallType() {
        return callType;
    }

	public String getCallerId() {
		return callerId;
	}

	public Call getLinphoneCall() {
		return linphoneCall;
	}

	public String getRemoteNumber() {
		return remoteNumber;
	}

	/**
	 * Returns the source activity from which call was placed
	 *
	 * @return Source activity
	 */
	public Object getSource() {
		return source;
	}

	public double getTimestamp() {
		return timestamp;
	}

	public boolean isAppCall() {
		return appCall;
	}

	public boolean isCallAnswered() {
        return callAnswered;
    }

	/**
	 * Pausing (still in progress) and PausedByRemote also count as on hold.
	 */
	boolean isCallOnHold() {
		if (this.getLinphoneCall().getState() == Call.State.Paused
				|| this.getLinphoneCall().getState() == Call.State.Pausing
				|| this.getLinphoneCall().getState() == Call.State.PausedByRemote) {
            return true;
		}
		SipLog.message("Call is not paused");
		return false;
	}

	public boolean isIncomingCall() {
		return incomingCall;
	}

	public boolean isRinging() {
		if (this.linphoneCall.getState() == Call.State.IncomingReceived
				|| this.getLinphoneCall().getState() == Call.State.PushIncomingReceived) {
			return true;
		}
		return false;
	}

	/**
	 * A call with no Linphone call, or one in End, Error, Released or Idle, counts as invalid. The
	 * session loops check this before acting on a call.
	 */
	public boolean isValidCall() {
		SipLog.method(this, "isValidCall");
		if (getLinphoneCall() == null
				|| getLinphoneCall().getState() == Call.State.End
				|| getLinphoneCall().getState() == Call.State.Error
				|| getLinphoneCall().getState() == Call.State.Released
				|| getLinphoneCall().getState() == Call.State.Idle) {
			SipLog.data("Not valid call");
			return false;
		}
		return true;
	}

	/**
	 * Once the flag is true it wins. Otherwise SipManager is asked about the live Linphone call,
	 * so the answer can change during the call.
	 */
	public boolean isVideoCall() {
		if (this.videoCall) {
			return this.videoCall;
		}
		return SipManager.getManager().isVideoCall(this.linphoneCall);
	}

	public boolean rejectCall() {
		if (this.getLinphoneCall().getState() == Call.State.IncomingReceived || this.getLinphoneCall().getState() == Call.State.PushIncomingReceived) {
			this.linphoneCall.decline(Reason.Busy);
			return true;
		}
		return false;
	}

	public void sendDtmf(char number) {
		this.getLinphoneCall().sendDtmf(number);
	}

	public void setAppCall(boolean appCall) {
		this.appCall = appCall;
	}

	public void setCallId(String callId) {
        this.callId = callId;
    }

	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public void setIncomingCall(boolean incomingCall) {
		this.incomingCall = incomingCall;
	}

	/**
	 * setAppCall must be called before this, because it decides which address fields fill
	 * remoteNumber and callerId. App calls use the display name as the number and a fixed caller
	 * ID of "free".
	 */
	public void setLinphoneCall(Call linphoneCall, boolean isVideoCall) {
	    this.linphoneCall = linphoneCall;
	    if(this.isAppCall()) {
			setRemoteNumber(linphoneCall.getRemoteAddress().getDisplayName());
			setCallerId("free");
		} else {
			setRemoteNumber(linphoneCall.getRemoteAddress().getUsername());
			setCallerId(linphoneCall.getRemoteAddress().getDisplayName());
		}
	    this.setVideoCall(isVideoCall);
	    // This sets the initial type. Incoming calls start with the missed-call type, and
	    // acceptCall replaces it only if the call is answered.
	    if(this.isIncomingCall()) {
			if (this.isVideoCall()) {
				this.callType = 10;
			} else {
				this.callType = SipManager.getMissedCallType(this.isAppCall());
			}
		} else {
			if (this.isVideoCall()) {
				this.callType = 6;
			} else {
				this.callType = SipManager.getCallType(this.isAppCall());
			}
		}
    }

	public void setRemoteNumber(String remoteNumber) {
		this.remoteNumber = remoteNumber;
	}

	/**
	 * Sets the source activity from which call was placed
	 *
	 * @param source
	 *            Source activity for this call
	 */
	public void setSource(Object source) {
		this.source = source;
	}

	protected void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

	/**
	 * Does nothing when no Linphone call has been attached.
	 */
	public void terminateCall() {
		if (linphoneCall != null) {
            linphoneCall.terminate();
        }
	}

}
