package com.brivovik.sipmno;

import android.view.TextureView;

import java.util.ArrayList;
import java.util.UUID;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Conference;
import org.linphone.core.ConferenceParams;
import org.linphone.core.MediaDirection;

/**
 * This class encapsulates the CallSession and makes management of sessions easier.
 * A call between two users is identified by when the call was initiated first using a sessionId. This class acts as an aggregator,
 * compositor and serializer of individual calls that are part of this session. It keeps track of all calls that occurred since
 * the time session was created.
 */

public class VCallSession implements VCallListener {

    /**
     * Public interface for onCall
     */
    private VCallListener listener;
    /**
     * All calls that have occurred since the session was initiated
     */
    private ArrayList<VCall> calls = new ArrayList<>();
    /**
     * Current ongoing call
     */
    private VCall currentCall;
    /**
     * Id of session
     */
    private String sessionId;

    private double timestamp;

    /**
     * Linphone Conference
     */
    private Conference conference;
    private Object recentCall;
    private boolean isActive;

    /**
     * Variable to keep track if the call was rejected by the user
     */
    private boolean rejectedByUser = false;

    /**
     * Default constructor. Creates a session and assigns it a unique ID
     */
    public VCallSession() {
        // The conference exists only when conferencing is enabled. Otherwise it stays null, and
        // addCallToConference only logs an error.
        if(SipConfiguration.getInstance().isConferenceEnabled()) {
            ConferenceParams params = SipManager.getLinphoneCore().createConferenceParams(null);
            params.setVideoEnabled(SipConfiguration.getInstance().isVideoConferenceEnabled());
            this.conference = SipManager.getLinphoneCore().createConferenceWithParams(params);
        }
        this.setIsActive(true);
        this.setSessionId(UUID.randomUUID().toString());
        this.setTimestamp(SipManager.getCurrentTime());
    }

    /**
     * This and the other current-call delegates need a current call to be set. Only isIncomingCall
     * tolerates null.
     */
    public boolean acceptCall() {
        return this.currentCall.acceptCall();
    }

    /**
     * Adds a call to this session.
     * Added calls are stored for later references and to extract the number info, datetime etc.
     * It also sets the added call as the current call.
     *
     * @param call Current call
     */
    public void addCall(VCall call) {
        SipLog.method(this, "addCall");
        // The current call is set before it is appended, so the current call is always the last
        // one added. Nothing here removes calls, so ended calls stay in the list.
        this.setCurrentCall(call);
        this.calls.add(this.getCurrentCall());
    }

    public void addCallToConference(VCall call) {
        SipLog.method(this, "addCallToConference");
        if(conference != null) {
            conference.addParticipant(call.getLinphoneCall());
        } else {
            SipLog.error("addCallToConference :: No conference room to add the call");
        }
    }

    /**
     * Declines the current call as busy if it is ringing.
     *
     * @return Success or Failure
     */
    public boolean busy() {
        return this.currentCall.busy();
    }

    /**
     * Return a list of all calls recorded with this session
     *
     * @return All calls associated with this session
     */
    public ArrayList<VCall> getCalls() {
        // This is the live list, so changes made by a caller affect the session's loops.
        return calls;
    }

    /**
     * Getting the current call of this session
     *
     * @return The current call to which screen is displaying
     */
    public VCall getCurrentCall() {
        return currentCall;
    }

    /**
     * @return Get the listener for this session
     */
    public VCallListener getListener() {
        return listener;
    }

    public Object getRecentCall() {
        return recentCall;
    }

    /**
     * @return Unique session ID
     */
    public String getSessionId() {
        return sessionId;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Check if the call was started
     * If the current call is incoming, it may not be "answered" yet
     *
     * @return Is the call started or not yet
     */
    public boolean isCallAnswered() {
        return currentCall.isCallAnswered();
    }

    /**
     * Is this current call incoming call
     *
     * @return Whether it is incoming or not
     */
    public boolean isIncomingCall() {
        return this.currentCall != null && this.currentCall.isIncomingCall();
    }

    /**
     * A call is on hold when it is paused, being paused or paused by the remote side
     * @return True if any call is in an onHold state, False otherwise
     */
    public boolean isOnHold() {
        SipLog.method(this, "isOnHold");
        boolean onHold = false;
        // Every recorded call is checked, not just the current one. With no calls this logs and
        // returns false.
        if(this.calls.size() == 0) {
            SipLog.error("OnHold :: No calls are available to check");
        } else {
            for (VCall call : this.calls) {
                if(call.isCallOnHold()) {
                    onHold = true;
                }
            }
        }
        return onHold;
    }

    public boolean isRejectedByUser() {
        return rejectedByUser;
    }

    /**
     * Is the current call ringing
     *
     * @return True if the current call is ringing, false otherwise
     */
    public boolean isRinging() {
        return this.currentCall.isRinging();
    }

    public boolean isVideoCall() {
        return this.currentCall.isVideoCall();
    }

    public void mergeCall() {
        // Resumes every valid call that is on hold, in the same way as resumeCall.
        SipLog.method(this, "mergeCall");
        if(SipManager.getLinphoneCore() != null) {
            if(this.calls.size() == 0) {
                SipLog.error("mergeCall :: No calls are available to resume");
            } else {
                for (VCall call : this.calls) {
                    if(call.isValidCall() && call.isCallOnHold()) {
                        call.getLinphoneCall().resume();
                    } else {
                        SipLog.error("mergeCall :: Current call is in invalid state. Can not resume");
                    }
                }
            }
        } else {
            SipLog.error("mergeCall :: Error:: Core is not initialized");
        }
    }

    /**
     * true mutes the microphone, false turns it back on.
     */
    public void muteCall(boolean mute) {
        SipLog.method(this, "muteCall");
        if(SipManager.getLinphoneCore() != null) {
            SipManager.getLinphoneCore().setMicEnabled(!mute);
        } else {
            SipLog.error("muteCall :: Error:: Core is not initialized");
        }
    }

    @Override
    public void onCall(Call linphoneCall, int state, String message) {
        if(state == SipManager.SipCallConnected) {
            currentCall.callStarted();
            // In audio-only conferencing, each connected call joins the conference automatically.
            // With video conferencing, joining is left to addCallToConference. callStarted runs
            // before the listener is notified, so the listener sees the call as answered.
            if(!SipConfiguration.getInstance().isVideoConferenceEnabled() && SipConfiguration.getInstance().isConferenceEnabled()) {
                conference.addParticipant(linphoneCall);
            }
        }
        if (this.listener != null) {
            this.listener.onCall(linphoneCall, state, message);
        }
    }

    public void pauseCall() {
        SipLog.method(this, "pauseCall");
        if(SipManager.getLinphoneCore() != null) {
            if(this.calls.size() == 0) {
                SipLog.error("Pause Call :: No calls are available to pause");
            } else {
                // Pauses every valid recorded call that is not already on hold, and logs each call
                // it skips.
                for (VCall call : this.calls) {
                    if(call.isValidCall() && !call.isCallOnHold()) {
                        call.getLinphoneCall().pause();
                    } else {
                        SipLog.error("Pause Call :: Current call is in invalid state. Can not pause");
                    }
                }
            }
        } else {
            SipLog.error("PauseCall :: Error:: Core is not initialized");
        }
    }

    public void pauseVideo() {
        SipLog.method(this, "pauseVideo");
        if(SipManager.getLinphoneCore() != null) {
            if(this.calls.size() == 0) {
                SipLog.error("Pause Video :: No calls are available to pause");
            } else {
                for (VCall call : this.calls) {
                    if(call.isValidCall() && !call.isCallOnHold()) {
                        // RecvOnly stops sending local video but keeps showing the remote side's
                        // video. resumeVideo renegotiates back to SendRecv. Calls on hold are
                        // skipped.
                        CallParams currentCallParams = call.getLinphoneCall().getCurrentParams();
                        currentCallParams.setVideoDirection(MediaDirection.RecvOnly);
                        call.getLinphoneCall().update(currentCallParams);
                    } else {
                        SipLog.error("Pause Video :: Current call is in invalid state. Can not pause video");
                    }
                }
            }
        } else {
            SipLog.error("Pause Video :: Error:: Core is not initialized");
        }
    }

    public boolean rejectCall() {
        // The flag is set even when the call is no longer ringing and the reject returns false.
        this.rejectedByUser = true;
        return this.currentCall.rejectCall();
    }

    public void resumeCall() {
        SipLog.method(this, "resumeCall");
        if(SipManager.getLinphoneCore() != null) {
            if(this.calls.size() == 0) {
                SipLog.error("ResumeCall :: No calls are available to resume");
            } else {
                for (VCall call : this.calls) {
                    if(call.isValidCall() && call.isCallOnHold()) {
                        call.getLinphoneCall().resume();
                    } else {
                        SipLog.error("ResumeCall :: Current call is in invalid state. Can not resume");
                    }
                }
            }
        } else {
            SipLog.error("resumeCall :: Error:: Core is not initialized");
        }
    }

    public void resumeVideo() {
        SipLog.method(this, "resumeVideo");
        if(SipManager.getLinphoneCore() != null) {
            if(this.calls.size() == 0) {
                SipLog.error("Resume Video :: No calls are available to resume video");
            } else {
                for (VCall call : this.calls) {
                    if(call.isValidCall() && !call.isCallOnHold()) {
                        CallParams currentCallParams = call.getLinphoneCall().getCurrentParams();
                        currentCallParams.setVideoDirection(MediaDirection.SendRecv);
                        call.getLinphoneCall().update(currentCallParams);
                    } else {
                        SipLog.error("Resume Video :: Current call is in invalid state. Can not resume video");
                    }
                }
            }
        } else {
            SipLog.error("Resume Video :: Error:: Core is not initialized");
        }
    }

    /**
     * Set the current call.
     *
     * @param currentCall The current ongoing call (could be starting call as well)
     */
    public void setCurrentCall(VCall currentCall) {
        this.currentCall = currentCall;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * @param listener The listener to whom events will be delegated to
     */
    public void setListener(VCallListener listener) {
        this.listener = listener;
    }

    /**
     * This goes straight to the core, so the core must already be initialized.
     */
    public void setPreviewVideoView(TextureView view) {
        SipManager.getLinphoneCore().setNativePreviewWindowId(view);
    }

    public void setRecentCall(Object recentCall) {
        this.recentCall = recentCall;
    }

    /**
     * @param sessionId Unique session ID
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public void setVideoView(TextureView view) {
        SipManager.getLinphoneCore().setNativeVideoWindowId(view);
    }

    public void terminateAllCalls() {
        SipLog.method(this, "terminateAllCalls");
        if(this.calls.size() == 0) {
            SipLog.error("CallSession :: terminate all calls :: No calls are available");
        } else {
            for (VCall call : this.calls) {
                // Ended or released calls are skipped. The session's active flag is left
                // unchanged.
                if(call.isValidCall()) {
                    call.terminateCall();
                }
            }
        }
    }
}
