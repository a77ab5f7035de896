/*
 * Turns SIP keep-alive on when the screen turns on and off when it turns off, using the shared
 * core. Other actions are ignored, and when there is no core the action is only logged.
 */
package com.brivovik.sipmno.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;

public class KeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(SipManager.getLinphoneCore() != null){
			if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)){
				SipManager.getLinphoneCore().setKeepAliveEnabled(true);
			}else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)){
				SipManager.getLinphoneCore().setKeepAliveEnabled(false);
			}
		}else{
			SipLog.error("SIP Core - not initialized :: " + intent.getAction());
		}
	}
}
