/* Stand-in for the Linphone engine (no registry serves it): one call through the switch; its states follow the SIP messages. */
package org.linphone.core;

import java.util.HashMap;

import sipswitch.SipMessage;

public class Call {
    public enum State {
        Idle, IncomingReceived, PushIncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Pausing, Paused, Resuming, Referred, Error, End,
        PausedByRemote, UpdatedByRemote, IncomingEarlyMedia, Updating, Released, EarlyUpdatedByRemote,
        EarlyUpdating;

        public int toInt() {
            return ordinal();
        }
    }

    private final Core core;
    final String callId;
    private final Address remoteAddress;
    /** The INVITE of an incoming call, which the app's answer refers to; null for an outgoing call. */
    private final SipMessage invite;
    private CallParams params;
    private CallParams currentParams;
    private CallParams remoteParams;
    private AudioDevice outputAudioDevice;
    private State state = State.Idle;
    private boolean ending;

    Call(Core core, String callId, Address remoteAddress, CallParams params, SipMessage invite, AudioDevice outputAudioDevice) {
        this.core = core;
        this.callId = callId;
        this.remoteAddress = remoteAddress;
        this.params = params;
        this.currentParams = params.copy();
        this.invite = invite;
        this.outputAudioDevice = outputAudioDevice;
        if (invite != null) {
            remoteParams = new CallParams(invite.headers);
        }
    }

    public State getState() {
        return state;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public CallParams getParams() {
        return params.copy();
    }

    public CallParams getCurrentParams() {
        return currentParams.copy();
    }

    /** The custom headers of the far end's last message; null before it sent any. */
    public CallParams getRemoteParams() {
        return remoteParams;
    }

    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    /**
     * Only records the device; with no media, no sound is rerouted, unlike Linphone.
     */
    public void setOutputAudioDevice(AudioDevice outputAudioDevice) {
        this.outputAudioDevice = outputAudioDevice;
    }

    void setState(State state, String message) {
        this.state = state;
        Factory.instance().log("Call " + callId + " " + state + " (" + message + ")");
        core.fire(listener -> listener.onCallStateChanged(core, this, state, message));
    }

    boolean isEnded() {
        return ending || state == State.End || state == State.Error || state == State.Released;
    }

    /** End or Error, then Released; the call leaves the core's list. */
    void end(State endState, String message) {
        if (state == State.End || state == State.Error || state == State.Released) {
            return;
        }
        core.removeCall(this);
        setState(endState, message);
        setState(State.Released, "Call released");
        core.fire(listener -> listener.onCallLogUpdated(core, new CallLog(invite != null, remoteAddress.getUsername(), endState)));
    }

    /** What the switch sends about this call. */
    void receive(SipMessage message) {
        if (message.isRequest()) {
            end(State.End, message.method.equals("BYE") ? "Call terminated" : "Call cancelled");
        } else if (message.status == 200) {
            remoteParams = new CallParams(message.headers);
            setState(State.Connected, "Connected");
            setState(State.StreamsRunning, "Streams running");
        } else if (message.status >= 300) {
            remoteParams = new CallParams(message.headers);
            end(State.Error, message.reason);
        }
    }

    public void accept() {
        acceptWithParams(params);
    }

    public void acceptWithParams(CallParams params) {
        if (state != State.IncomingReceived || ending) {
            return;
        }
        this.params = params.copy();
        this.currentParams = params.copy();
        core.send(invite.answer(200, "OK", params.customHeaders));
        core.post(() -> {
            setState(State.Connected, "Connected");
            setState(State.StreamsRunning, "Streams running");
        });
    }

    public void decline(Reason reason) {
        if (state != State.IncomingReceived || ending) {
            return;
        }
        ending = true;
        if (reason == Reason.Busy) {
            core.send(invite.answer(486, "Busy Here", new HashMap<>()));
        } else {
            core.send(invite.answer(603, "Decline", new HashMap<>()));
        }
        core.post(() -> end(State.End, "Call declined"));
    }

    public void terminate() {
        if (isEnded()) {
            return;
        }
        if (state == State.IncomingReceived) {
            decline(Reason.Declined);
            return;
        }
        ending = true;
        boolean established = state != State.OutgoingInit && state != State.OutgoingProgress && state != State.OutgoingRinging;
        core.send(core.request(this, established ? "BYE" : "CANCEL", new HashMap<>(), null));
        core.post(() -> end(State.End, "Call terminated"));
    }

    /**
     * Only local states change here and nothing goes to the switch, whereas Linphone's pause sends
     * a re-INVITE that puts the far end on hold.
     */
    public void pause() {
        if (state == State.StreamsRunning && !ending) {
            setState(State.Pausing, "Pausing call");
            core.post(() -> setState(State.Paused, "Call paused"));
        }
    }

    /**
     * Likewise local only; Linphone's resume sends a re-INVITE to the far end.
     */
    public void resume() {
        if (state == State.Paused && !ending) {
            setState(State.Resuming, "Resuming call");
            core.post(() -> setState(State.StreamsRunning, "Streams running"));
        }
    }

    /** Renegotiates the call with the given parameters (null keeps the current ones). */
    public void update(CallParams params) {
        if (state != State.StreamsRunning || ending) {
            return;
        }
        if (params != null) {
            currentParams = params.copy();
        }
        setState(State.Updating, "Updating call");
        core.post(() -> setState(State.StreamsRunning, "Streams running"));
    }

    /** The stand-in has no media stream: the digit reaches the switch in a SIP INFO. */
    public void sendDtmf(char dtmf) {
        core.send(core.request(this, "INFO", new HashMap<>(), "Signal=" + dtmf));
    }
}
