/*
 * Stand-in for the vendor's ad SDK entry class com.Sollavik.a (the real SDK cannot be had here).
 * Only the members AdBootReceiver calls; it shows no ads and uses no network: a() only records
 * that the SDK was started for the app id.
 */
package com.Sollavik;

import android.content.Context;
import android.util.Log;

public class a {
	private final Context context;
	private final String appId;

	public a(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	/** Starts the SDK. */
	public void a() {
		Log.i("AdSdk", "ad SDK started for app " + appId + " in " + context.getPackageName());
	}
}
