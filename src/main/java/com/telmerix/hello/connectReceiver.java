/*
 * Passes every broadcast it receives on to the hello instance given at construction, as a
 * CONNECT_RECEIVER message with a null payload.
 */
package com.telmerix.hello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class connectReceiver extends BroadcastReceiver {
	private hello app;

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		Log.d("HELLO", "connectReceiver fired");
	    app.sendMainThreadMsg("CONNECT_RECEIVER", null);
	}
	
	public connectReceiver (hello aApp){
		super();
		this.app = aApp;
	}	
}
