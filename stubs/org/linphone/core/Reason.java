/* Stand-in for the Linphone engine (no registry serves it): why a call is declined. */
package org.linphone.core;

public enum Reason {
    /**
     * Linphone has many more.
     */
    None, Busy, Declined
}
