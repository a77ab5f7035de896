/*
 * Callback through which call attempts report a status code, info and call.
 */
package com.brivovik.sipmno.call;

import com.brivovik.sipmno.VCall;

public interface VSipCallListener {
	public void onCallEvent(int status, String info, VCall call);
}
