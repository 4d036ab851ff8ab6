/*
 * Stand-in for the push library's receiver, which no registry serves: it hands each push intent
 * to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context.getPackageName(),
				context.getPackageName() + ".GCMIntentService"));
	}
}
