/* Stand-in switch (the SIP server that the app registers with and calls through), in-process, with no sockets: the engine stand-in finds it by host and port. */
package sipswitch;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One account: the app's user registers with its password and auth token. Calls that the app
 * places ring the far end, which the host plays (answer, reject, hangUp); the host also rings
 * the app (ring, cancel). Every request and answer that passes is kept in messages().
 */
public class SipSwitch {
    /** The app side of a registration or a call: gets what the switch sends it. */
    public interface Peer {
        void receive(SipMessage message);
    }

    private static final Map<String, SipSwitch> open = new ConcurrentHashMap<>();

    private final String address;
    private final String user;
    private final String password;
    private final String authToken;
    private final List<SipMessage> messages = new ArrayList<>();
    private final Map<String, Peer> calls = new HashMap<>();
    private Peer binding;

    private SipSwitch(String address, String user, String password, String authToken) {
        this.address = address;
        this.user = user;
        this.password = password;
        this.authToken = authToken;
    }

    public static SipSwitch open(String host, int port, String user, String password, String authToken) {
        SipSwitch sipSwitch = new SipSwitch(host + ":" + port, user, password, authToken);
        open.put(sipSwitch.address, sipSwitch);
        return sipSwitch;
    }

    /** The switch listening at host:port, or null (the engine reports "io error"). */
    public static SipSwitch at(String host, int port) {
        return open.get(host + ":" + port);
    }

    public void close() {
        open.remove(address, this);
    }

    /** The digest that a client sends for user and password, and the switch checks. */
    public static String digest(String user, String password) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request or an answer from the app; a request gets its answer back. */
    public synchronized SipMessage send(SipMessage message, Peer from) {
        messages.add(message);
        if (!message.isRequest()) {
            if (message.status >= 300) {
                calls.remove(message.callId);
            }
            return null;
        }
        SipMessage answer;
        if (message.method.equals("REGISTER")) {
            answer = register(message, from);
        } else if (message.method.equals("INVITE")) {
            if (binding != from) {
                answer = message.answer(403, "Forbidden", new HashMap<>());
            } else {
                calls.put(message.callId, from);
                answer = message.answer(180, "Ringing", new HashMap<>());
            }
        } else {
            if (message.method.equals("BYE") || message.method.equals("CANCEL")) {
                calls.remove(message.callId);
            }
            answer = message.answer(200, "OK", new HashMap<>());
        }
        messages.add(answer);
        return answer;
    }

    private SipMessage register(SipMessage message, Peer from) {
        String expected = "Digest username=\"" + user + "\", response=\"" + digest(user, password) + "\"";
        if (!user.equals(message.from) || !expected.equals(message.headers.get("Authorization"))) {
            return message.answer(401, "Unauthorized", new HashMap<>());
        }
        if (!authToken.equals(message.headers.get("X-VAuth-Token"))) {
            return message.answer(403, "Forbidden", new HashMap<>());
        }
        binding = from;
        return message.answer(200, "OK", new HashMap<>());
    }

    private synchronized void deliver(String callId, SipMessage message, boolean ends) {
        Peer peer = ends ? calls.remove(callId) : calls.get(callId);
        if (peer == null) {
            throw new IllegalStateException("No call " + callId);
        }
        messages.add(message);
        peer.receive(message);
    }

    private SipMessage invite(String callId) {
        for (SipMessage message : messages()) {
            if (message.isRequest() && message.method.equals("INVITE") && message.callId.equals(callId)) {
                return message;
            }
        }
        throw new IllegalStateException("No call " + callId);
    }

    /** The far end answers the app's call. */
    public void answer(String callId) {
        deliver(callId, invite(callId).answer(200, "OK", new HashMap<>()), false);
    }

    /** The far end refuses the app's call, e.g. 486 Busy Here or 603 Decline, with extra headers. */
    public void reject(String callId, int status, String reason, Map<String, String> headers) {
        deliver(callId, invite(callId).answer(status, reason, headers), true);
    }

    /** The far end hangs up an established call. */
    public void hangUp(String callId) {
        deliver(callId, SipMessage.request("BYE", callId, null, null, null, new HashMap<>(), null), true);
    }

    /** Rings the registered app with a call; returns its call id. */
    public String ring(String fromNumber, String displayName, Map<String, String> headers) {
        String callId = UUID.randomUUID().toString();
        synchronized (this) {
            if (binding == null) {
                throw new IllegalStateException(user + " is not registered");
            }
            calls.put(callId, binding);
        }
        deliver(callId, SipMessage.request("INVITE", callId, fromNumber, displayName, user, headers, null), false);
        return callId;
    }

    /** The caller gives up before the app answers. */
    public void cancel(String callId) {
        deliver(callId, SipMessage.request("CANCEL", callId, null, null, null, new HashMap<>(), null), true);
    }

    public synchronized List<SipMessage> messages() {
        return new ArrayList<>(messages);
    }

    /** The last request of that method that reached the switch, or null. */
    public SipMessage last(String method) {
        List<SipMessage> all = messages();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isRequest() && all.get(i).method.equals(method)) {
                return all.get(i);
            }
        }
        return null;
    }
}
