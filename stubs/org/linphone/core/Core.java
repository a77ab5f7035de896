/* Stand-in for the Linphone engine (no registry serves it): the SIP core. It talks to the switch stand-in in-process, has no media, and reports to its listeners from iterate(). */
package org.linphone.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import sipswitch.SipMessage;
import sipswitch.SipSwitch;

public class Core {
    public enum LogCollectionUploadState {
    }

    private final Config config;
    private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
    /** What the switch sent and what waits for the network, run by iterate(). */
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final SipSwitch.Peer peer = message -> events.add(() -> receive(message));
    private final List<ProxyConfig> proxyConfigs = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    /**
     * A fixed list of three devices stands in for what Linphone detects on the phone; only
     * plugAudioDevice adds to it, and nothing removes one.
     */
    private final List<AudioDevice> audioDevices = new CopyOnWriteArrayList<>(Arrays.asList(
            new AudioDevice("Earpiece", AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay),
            new AudioDevice("Speaker", AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay),
            new AudioDevice("Microphone", AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord)));
    private final PayloadType[] audioPayloadTypes = {
            new PayloadType("opus", 48000), new PayloadType("PCMU", 8000),
            new PayloadType("PCMA", 8000), new PayloadType("G729", 8000)};
    private final PayloadType[] videoPayloadTypes = {new PayloadType("VP8", 90000), new PayloadType("H264", 90000)};
    private ProxyConfig defaultProxyConfig;
    private AudioDevice defaultOutputAudioDevice = audioDevices.get(0);
    private AudioDevice outputAudioDevice = audioDevices.get(0);
    private Conference conference;
    private String userAgent;
    private String videoDevice = "Static picture";
    private boolean started;
    private boolean networkReachable;
    private boolean keepAliveEnabled = true;
    private boolean micEnabled = true;
    private boolean inConference;

    Core(Config config) {
        this.config = config;
    }

    void fire(Consumer<CoreListener> event) {
        for (CoreListener listener : listeners) {
            event.accept(listener);
        }
    }

    void post(Runnable event) {
        events.add(event);
    }

    public void addListener(CoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    public Config getConfig() {
        return config;
    }

    public void start() {
        started = true;
        fire(listener -> listener.onGlobalStateChanged(this, GlobalState.On, "Started"));
    }

    /**
     * Calls are dropped without End or Released callbacks and nothing reaches the switch, whereas
     * Linphone ends each call when it stops.
     */
    public void stop() {
        started = false;
        events.clear();
        calls.clear();
        fire(listener -> listener.onGlobalStateChanged(this, GlobalState.Off, "Stopped"));
    }

    /** Runs what the network brought, then sends the REGISTERs that are due. */
    public void iterate() {
        if (!started) {
            return;
        }
        Runnable event;
        while ((event = events.poll()) != null) {
            event.run();
        }
        for (ProxyConfig proxyConfig : proxyConfigs) {
            if (proxyConfig.registerEnabled && proxyConfig.registerPending && networkReachable) {
                register(proxyConfig);
            }
        }
    }

    private void register(ProxyConfig proxyConfig) {
        proxyConfig.registerPending = false;
        setRegistrationState(proxyConfig, RegistrationState.Progress, "Registration in progress");
        SipSwitch sipSwitch = switchOf(proxyConfig);
        if (sipSwitch == null) {
            setRegistrationState(proxyConfig, RegistrationState.Failed, "io error");
            return;
        }
        String user = proxyConfig.identityAddress.getUsername();
        Map<String, String> headers = new LinkedHashMap<>(proxyConfig.customHeaders);
        // Credentials ride on the first REGISTER, as a digest of user and password only; Linphone
        // sends them in answer to a 401 or 407 challenge.
        for (AuthInfo authInfo : authInfos) {
            if (authInfo.username.equals(user)) {
                headers.put("Authorization", "Digest username=\"" + user + "\", response=\"" + SipSwitch.digest(user, authInfo.password) + "\"");
            }
        }
        // Nothing refreshes the registration when Expires runs out, as Linphone does; another
        // REGISTER goes out only when the pending flag is set again by addProxyConfig,
        // refreshRegisters or a return of the network.
        headers.put("Expires", String.valueOf(proxyConfig.expires));
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
        SipMessage answer = sipSwitch.send(SipMessage.request("REGISTER", UUID.randomUUID().toString(), user, null, user, headers, null), peer);
        if (answer.status == 200) {
            setRegistrationState(proxyConfig, RegistrationState.Ok, "Registration successful");
        } else {
            setRegistrationState(proxyConfig, RegistrationState.Failed, answer.reason);
        }
    }

    private void setRegistrationState(ProxyConfig proxyConfig, RegistrationState state, String message) {
        proxyConfig.state = state;
        Factory.instance().log("Registration " + state + " (" + message + ")");
        fire(listener -> listener.onRegistrationStateChanged(this, proxyConfig, state, message));
    }

    private SipSwitch switchOf(ProxyConfig proxyConfig) {
        Address server = Address.parse(proxyConfig.serverAddr);
        return SipSwitch.at(server.getDomain(), server.getPort());
    }

    /** Sends through the default account's switch; null when there is none at its address. */
    SipMessage send(SipMessage message) {
        SipSwitch sipSwitch = defaultProxyConfig == null ? null : switchOf(defaultProxyConfig);
        return sipSwitch == null ? null : sipSwitch.send(message, peer);
    }

    SipMessage request(Call call, String method, Map<String, String> headers, String body) {
        return SipMessage.request(method, call.callId, defaultProxyConfig.identityAddress.getUsername(), null,
                call.getRemoteAddress().getUsername(), headers, body);
    }

    private void receive(SipMessage message) {
        if (message.isRequest() && message.method.equals("INVITE")) {
            Address remote = new Address(message.fromName, message.from, defaultProxyConfig.getDomain(), 0);
            Call call = new Call(this, message.callId, remote, new CallParams(), message, defaultOutputAudioDevice);
            calls.add(call);
            fire(listener -> listener.onCallCreated(this, call));
            call.setState(Call.State.IncomingReceived, "Incoming call");
            return;
        }
        for (Call call : calls) {
            if (call.callId.equals(message.callId)) {
                call.receive(message);
            }
        }
    }

    void removeCall(Call call) {
        calls.remove(call);
    }

    /** A change of reachability re-registers the accounts, or marks them down. */
    public void setNetworkReachable(boolean reachable) {
        if (reachable == networkReachable) {
            return;
        }
        networkReachable = reachable;
        fire(listener -> listener.onNetworkReachable(this, reachable));
        for (ProxyConfig proxyConfig : proxyConfigs) {
            if (reachable) {
                proxyConfig.registerPending = true;
            } else if (proxyConfig.state == RegistrationState.Ok) {
                post(() -> setRegistrationState(proxyConfig, RegistrationState.None, "Registration impossible (network down)"));
            }
        }
    }

    public void refreshRegisters() {
        for (ProxyConfig proxyConfig : proxyConfigs) {
            proxyConfig.registerPending = true;
        }
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public void clearProxyConfig() {
        proxyConfigs.clear();
        defaultProxyConfig = null;
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public void addProxyConfig(ProxyConfig proxyConfig) {
        proxyConfig.registerPending = true;
        proxyConfigs.add(proxyConfig);
    }

    public void addAuthInfo(AuthInfo authInfo) {
        authInfos.add(authInfo);
    }

    public void setDefaultProxyConfig(ProxyConfig proxyConfig) {
        defaultProxyConfig = proxyConfig;
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public Address interpretUrl(String url) {
        return Address.parse(url);
    }

    public CallParams createCallParams(Call call) {
        return call == null ? new CallParams() : call.getParams();
    }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        Call call = new Call(this, UUID.randomUUID().toString(), address, params.copy(), null, defaultOutputAudioDevice);
        calls.add(call);
        fire(listener -> listener.onCallCreated(this, call));
        call.setState(Call.State.OutgoingInit, "Starting outgoing call");
        SipMessage answer = send(request(call, "INVITE", params.customHeaders, null));
        if (answer == null) {
            post(() -> call.end(Call.State.Error, "io error"));
        } else if (answer.status >= 300) {
            post(() -> call.receive(answer));
        } else {
            post(() -> {
                call.setState(Call.State.OutgoingProgress, "Outgoing call in progress");
                call.setState(Call.State.OutgoingRinging, "Remote ringing");
            });
        }
        return call;
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    /** The newest call that is neither ringing in nor on hold. */
    public Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call.State state = calls.get(i).getState();
            if (state != Call.State.IncomingReceived && state != Call.State.Pausing && state != Call.State.Paused) {
                return calls.get(i);
            }
        }
        return null;
    }

    public AudioDevice[] getAudioDevices() {
        return audioDevices.toArray(new AudioDevice[0]);
    }

    /** The host plugs in a device, such as a headset. */
    public void plugAudioDevice(AudioDevice audioDevice) {
        audioDevices.add(audioDevice);
        fire(listener -> listener.onAudioDevicesListUpdated(this));
    }

    public void setDefaultOutputAudioDevice(AudioDevice audioDevice) {
        defaultOutputAudioDevice = audioDevice;
    }

    /** Routes the core and every call to the device. */
    public void setOutputAudioDevice(AudioDevice audioDevice) {
        // Only records the device; no sound is rerouted here, unlike Linphone.
        outputAudioDevice = audioDevice;
        for (Call call : calls) {
            call.setOutputAudioDevice(audioDevice);
        }
    }

    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes;
    }

    public PayloadType[] getVideoPayloadTypes() {
        return videoPayloadTypes;
    }

    /** The device's cameras, then the static picture. */
    public String[] getVideoDevicesList() {
        List<String> devices = new ArrayList<>();
        for (AndroidCameraConfiguration.AndroidCamera camera : AndroidCameraConfiguration.retrieveCameras()) {
            devices.add(camera.frontFacing ? "FrontFacingCamera" : "BackFacingCamera");
        }
        devices.add("Static picture");
        return devices.toArray(new String[0]);
    }

    public void setVideoDevice(String videoDevice) {
        this.videoDevice = videoDevice;
    }

    public String getVideoDevice() {
        return videoDevice;
    }

    public void setKeepAliveEnabled(boolean keepAliveEnabled) {
        this.keepAliveEnabled = keepAliveEnabled;
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    public void setMicEnabled(boolean micEnabled) {
        this.micEnabled = micEnabled;
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public void setUserAgent(String name, String version) {
        userAgent = name + "/" + version;
    }

    public ConferenceParams createConferenceParams(Conference conference) {
        return new ConferenceParams();
    }

    /**
     * The params, such as video, are ignored here, unlike Linphone.
     */
    public Conference createConferenceWithParams(ConferenceParams params) {
        conference = new Conference();
        return conference;
    }

    public boolean isInConference() {
        return inConference;
    }

    public boolean enterConference() {
        inConference = conference != null;
        return inConference;
    }

    // The stand-in has no media: these media settings are taken and not used.

    public void setZrtpSecretsFile(String file) {
    }

    public void setNativeRingingEnabled(boolean enabled) {
    }

    public void setRing(String file) {
    }

    public void setRingback(String file) {
    }

    public void setPlayFile(String file) {
    }

    public void setUserCertificatesPath(String path) {
    }

    public void setEchoCancellationEnabled(boolean enabled) {
    }

    public void setMicGainDb(float gain) {
    }

    public void setPlaybackGainDb(float gain) {
    }

    public void setVideoCaptureEnabled(boolean enabled) {
    }

    public void setVideoPreviewEnabled(boolean enabled) {
    }

    public void setNativePreviewWindowId(Object view) {
    }

    public void setNativeVideoWindowId(Object view) {
    }
}
