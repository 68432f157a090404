/*
 * Receives a broadcast and passes the context and an app ID string to a new instance of class a,
 * then calls its a method.
 */
package com.Sollavik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdBootReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		new a(context, "YOUR_APP_ID").a();
	}
}
