/*
 * Turns each received broadcast into a timerTick call on the supplied hello instance, passing
 * milliseconds since boot, which include deep sleep.
 */
package com.telmerix.hello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class obionReceiver extends BroadcastReceiver {
  /**
   * onReceive never checks the incoming action, so this constant matters only where the receiver
   * is registered or the alarm is built.
   */
  public static final String ACTION_REFRESH_OBION = "com.telmerix.hello.ACTION_REFRESH_OBION";
  private hello app;

  @Override
  public void onReceive(Context aContext, Intent aIntent) {
	  Log.d("HELLO", "obionReceiver fired");
	  app.timerTick(SystemClock.elapsedRealtime());
  }

  public obionReceiver(hello aApp){
	  this.app = aApp;
  }
}
