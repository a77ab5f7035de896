/*
 * JUnit rule that plays the JavaScript side for Robolectric tests. before() attaches this object
 * as the JavaScript side of a new context from the app's ReactNativeHost, keeps the first native
 * module, and opens a SipSwitch on a free loopback port. Tests then drive the module by reflection
 * through call and promise and read what arrives in the recorded lists. waitFor pumps the main
 * looper between steps, and after() stops SIP, closes the switch and resets static state so it
 * cannot carry into the next test.
 */
package com.vimolive.vimo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import bridge.sip.SIPModule;

import com.brivovik.sipmno.SipConfiguration;
import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.call.SipCallManager;
import com.brivovik.sipmno.receivers.NativeCallReceiver;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptSide;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import sipswitch.SipSwitch;

/**
 * The JS side of the app, as React Native's host plays it: takes the packages from the app's
 * ReactNativeHost, calls the module's @ReactMethods as JS does, and keeps what it receives
 * (events, promise results, applications run, headless tasks). It also opens the switch.
 */
public class JsSide extends ExternalResource implements JavaScriptSide {
    /**
     * These are given both to SipSwitch.open and, through switchSettings, to the app, so the
     * switch and the app share one set of credentials.
     */
    public static final String USER = "1001";
    public static final String PASSWORD = "switch-secret";
    public static final String TOKEN = "auth-token";

    /** One event that native code emitted to JS. */
    public static class Event {
        public final String name;
        public final Map<String, Object> data;

        Event(String name, Map<String, Object> data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    /** A JS promise: keeps what native code resolved or rejected it with. */
    public static class JsPromise implements Promise {
        public Object value;
        /**
         * Null unless rejected; toString uses it to tell rejection from resolution, so
         * resolve(null) still prints as resolved null.
         */
        public String code;
        public boolean settled;

        /** Like a JS promise, only the first settlement counts. */
        @Override
        public void resolve(Object value) {
            if (!settled) {
                this.value = value;
                settled = true;
            }
        }

        @Override
        public void reject(String code, String message) {
            if (!settled) {
                this.code = code;
                settled = true;
            }
        }

        @Override
        public String toString() {
            return code != null ? "rejected " + code : "resolved " + value;
        }
    }

    public MainApplication app;
    /**
     * The first module of the first package, cast to SIPModule; before() fails with
     * ClassCastException if another module comes first.
     */
    public SIPModule module;
    /**
     * emit and events(String) both lock this object, so a filtered read never sees the list
     * mid-append.
     */
    public final List<Event> events = new ArrayList<>();
    public final List<String> applications = new ArrayList<>();
    public final List<Bundle> launchOptions = new ArrayList<>();
    public final List<HeadlessJsTaskConfig> tasks = new ArrayList<>();
    /**
     * Chosen in before() as free on loopback; the switch listens there and switchSettings sends it
     * as sipPort.
     */
    public int port;
    public SipSwitch sipSwitch;

    /** Starts the JS side on the app that Robolectric started, and opens the switch. */
    @Override
    protected void before() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // startReactApplication attaches this object as the JavaScript side of a new context, so
        // events that modules send reach emit here.
        module = (SIPModule) app.getReactNativeHost().startReactApplication(this).get(0);
        // Port 0 lets the system choose a free port; the socket is closed before the switch opens
        // so SipSwitch can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        sipSwitch = SipSwitch.open("127.0.0.1", port, USER, PASSWORD, TOKEN);
    }

    @Override
    public synchronized void emit(String eventName, Object data) {
        // data must be a ReadableMap, else ClassCastException; it is copied to a HashMap with
        // nested maps converted too, so later changes by the sender do not alter what was kept.
        events.add(new Event(eventName, ((ReadableMap) data).toHashMap()));
    }

    @Override
    public void runApplication(String appKey, Bundle launchOptions) {
        applications.add(appKey);
        this.launchOptions.add(launchOptions);
    }

    @Override
    public void startHeadlessTask(HeadlessJsTaskConfig taskConfig) {
        tasks.add(taskConfig);
    }

    /** The events of that name, in order. */
    public synchronized List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Event event : events) {
            if (event.name.equals(name)) {
                found.add(event.data);
            }
        }
        return found;
    }

    /** Calls a @ReactMethod by name, as React Native does (private ones too). */
    public void call(String name, Object... args) throws Exception {
        // Only methods declared on SIPModule itself are searched; args must match the parameters
        // in count and type or invoke throws IllegalArgumentException, and an exception inside the
        // method arrives wrapped in InvocationTargetException.
        for (Method method : SIPModule.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                method.setAccessible(true);
                method.invoke(module, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a @ReactMethod whose last argument is a promise, and returns that promise. */
    public JsPromise promise(String name, Object... args) throws Exception {
        JsPromise promise = new JsPromise();
        // Example: promise("startSipWithConfiguration", false) invokes with (false, promise), and
        // promise("getCurrentSIPStatus") with the promise alone.
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = promise;
        call(name, withPromise);
        return promise;
    }

    /** The switch settings that JS passes to setConfigPreference (TCP to this switch). */
    public JavaOnlyMap switchSettings() {
        return JavaOnlyMap.of("authToken", TOKEN, "userId", USER, "deviceId", "device-7",
                "switchPass", PASSWORD, "switchDomain", "switch.test", "switchIp", "127.0.0.1",
                "switchTls", false, "sipPort", port, "tlsPort", 0);
    }

    /** Configures the switch, starts SIP and waits for its registration event. */
    public Map<String, Object> register() throws Exception {
        // The promise results are not checked; only the first SIP_REGISTRATION_STATUS event
        // counts, and it is returned whatever status it carries.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        promise("setConfigPreference", switchSettings());
        promise("startSipWithConfiguration", false);
        waitFor(() -> !events("SIP_REGISTRATION_STATUS").isEmpty());
        return events("SIP_REGISTRATION_STATUS").get(0);
    }

    /** Runs the main looper (where the engine's timer iterates) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass runs the looper, tests the condition, then checks the deadline; a condition
        // true on the third pass returns after two 5 ms sleeps, and one still false after 5000 ms
        // fails with "timed out".
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // idle runs the tasks due on the main looper on this thread, so callbacks posted there
            // happen before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Puts the app in front (foreground importance) or behind (cached). */
    public void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
    }

    /** The callState of every VCALL_SESSION event so far. */
    public List<Object> callStates() {
        List<Object> states = new ArrayList<>();
        for (Map<String, Object> event : events("VCALL_SESSION")) {
            // Values are kept as the event holds them, so tests compare with strings such as "5";
            // an event without callState adds null.
            states.add(event.get("callState"));
        }
        return states;
    }

    /** Places a call to 5550100 as JS does, and has the far end answer it. */
    public String establishAnsweredCall() throws Exception {
        promise("establishCall", JavaOnlyMap.of("carrierName", "Carrier", "connectedNetwork", "wifi",
                "phoneNumber", "5550100", "isAppCall", false));
        String callId = sipSwitch.last("INVITE").callId;
        // The far end answers only after callState "5" appears, and the method returns once "8"
        // appears, giving back the Call-ID a test can use to act on the same call.
        waitFor(() -> callStates().contains("5"));
        sipSwitch.answer(callId);
        waitFor(() -> callStates().contains("8"));
        return callId;
    }

    /** Ends what this run started, so the next one starts as a new process would. */
    @Override
    protected void after() {
        try {
            // after() cannot throw checked exceptions, so a cleanup failure is rethrown unchecked
            // and fails the test.
            close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void close() throws Exception {
        SipManager.stopSipService();
        sipSwitch.close();
        // These statics outlive a test in the shared JVM, so each is nulled or emptied here; any
        // new static that holds state needs a line here too, or it leaks into the next test.
        setStatic(SipManager.class, "ourInstance", null);
        setStatic(NativeCallReceiver.class, "controller", null);
        SipConfiguration.getInstance().setSipAuthInfo(null);
        SipConfiguration.getInstance().getTempXHeaders().clear();
        // reset is not public, so it is found by name; renaming it makes every test fail at
        // teardown with NoSuchMethodException.
        Method reset = SipCallManager.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(SipCallManager.getInstance());
        SipCallManager.getInstance().setListener(null);
        SIPModule.showNotificationBarIncomingCallCallback = null;
        SIPModule.showMissedCallNotificationCallback = null;
        SipLog.setListener(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
