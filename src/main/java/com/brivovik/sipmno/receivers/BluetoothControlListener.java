/*
 * Declares no methods, so implementing it adds no behaviour or obligations.
 */
package com.brivovik.sipmno.receivers;

public interface BluetoothControlListener {
}
