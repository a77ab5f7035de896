/* Stand-in for the Linphone engine (no registry serves it): a local conference that calls join. */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Conference {
    public enum State {
    }

    final List<Call> participants = new ArrayList<>();

    /**
     * Never fails here, unlike Linphone's.
     */
    public int addParticipant(Call call) {
        participants.add(call);
        return 0;
    }
}
