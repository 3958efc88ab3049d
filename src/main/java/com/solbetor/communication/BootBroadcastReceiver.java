/*
 * Starts BackgroundConnectionService for every broadcast delivered here, without checking the
 * intent's action, so the connection listener is running afterwards.
 */
package com.solbetor.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent myIntent = new Intent( context, BackgroundConnectionService.class );
		context.startService(myIntent);
	}

}
