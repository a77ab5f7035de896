/* Stand-in switch (the SIP server that the app registers with and calls through): one SIP request or answer. */
package sipswitch;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request has a method and status 0; an answer has its request's method, a status and a
 * reason phrase. from and to are user parts (numbers), fromName the From display name.
 */
public class SipMessage {
    public final String method;
    public final int status;
    public final String reason;
    public final String callId;
    public final String from;
    public final String fromName;
    public final String to;
    public final Map<String, String> headers;
    public final String body;

    private SipMessage(String method, int status, String reason, String callId, String from, String fromName,
                       String to, Map<String, String> headers, String body) {
        this.method = method;
        this.status = status;
        this.reason = reason;
        this.callId = callId;
        this.from = from;
        this.fromName = fromName;
        this.to = to;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        this.body = body;
    }

    public static SipMessage request(String method, String callId, String from, String fromName, String to,
                                     Map<String, String> headers, String body) {
        return new SipMessage(method, 0, null, callId, from, fromName, to, headers, body);
    }

    public SipMessage answer(int status, String reason, Map<String, String> headers) {
        return new SipMessage(method, status, reason, callId, from, fromName, to, headers, null);
    }

    public boolean isRequest() {
        return status == 0;
    }

    @Override
    public String toString() {
        String line = isRequest() ? method + " sip:" + to : "SIP/2.0 " + status + " " + reason + " (" + method + ")";
        return line + " from=" + from + " call=" + callId + " " + headers + (body == null ? "" : " body=" + body);
    }
}
