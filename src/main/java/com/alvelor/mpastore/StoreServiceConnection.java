/*
 * Relays binding events to the activity: a connected binder becomes its service Messenger and
 * triggers client registration, and a lost connection finishes the activity.
 */
package com.alvelor.mpastore;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class StoreServiceConnection implements ServiceConnection {
	final StoreActivity activity;

	StoreServiceConnection(StoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.bindMessenger(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.onServiceLost();
	}
}
