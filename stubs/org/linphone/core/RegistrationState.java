/* Stand-in for the Linphone engine (no registry serves it): the state of a proxy config's registration. */
package org.linphone.core;

public enum RegistrationState {
    /**
     * Linphone also has Cleared.
     */
    None, Progress, Ok, Failed
}
