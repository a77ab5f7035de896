/* Stand-in for the Linphone engine (no registry serves it): the core's settings, by section and key. */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class Config {
    private final Map<String, Object> values = new HashMap<>();

    public void setBool(String section, String key, boolean value) {
        // Held in memory; never read back.
        values.put(section + "/" + key, value);
    }
}
