/* Stand-in for the Linphone engine (no registry serves it): named only in CoreListener's callbacks, which this stand-in never fires with one. */
package org.linphone.core;

/**
 * No methods, unlike Linphone's InfoMessage.
 */
public interface InfoMessage {
}
