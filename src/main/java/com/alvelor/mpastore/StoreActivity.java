/*
 * Shows the sign-in screens while binding to StoreService behind a progress dialog. Once connected
 * it registers its reply Messenger with message 10010, and the service's 20000 answer dismisses
 * the dialog. Outgoing messages go through sendMessage, which drops them while unbound. Unless
 * told to ignore errors, it treats a failed send as a lost service, which dismisses the dialog and
 * finishes the activity. On destroy it sends 10020 and unbinds.
 */
package com.alvelor.mpastore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.miderel.apps.mpa.R;
import com.alvelor.mpastore.fragments.SignInFragment;
import com.alvelor.mpastore.fragments.SignInHintFragment;

public class StoreActivity extends FragmentActivity {
	private static final String LOG_TAG = StoreActivity.class.getSimpleName();

	private ProgressDialog progressDialog;
	private Messenger serviceMessenger;
	private Messenger replyMessenger;
	private ServiceConnection serviceConnection;

	/**
	 * Both are created here so they exist before onCreate binds; the reply handler uses the looper
	 * of the thread constructing the activity.
	 */
	public StoreActivity() {
		replyMessenger = new Messenger(new StoreActivityHandler(this));
		serviceConnection = new StoreServiceConnection(this);
	}

	final void onServiceLost() {
		Log.w(LOG_TAG, "Service disconnected");
		serviceMessenger = null;

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		finish();
	}

	void bindMessenger(IBinder remote) {
		serviceMessenger = new Messenger(remote);

		Message clientRegistration = Message.obtain(null, 10010);
		clientRegistration.replyTo = replyMessenger;
		// Errors count here: a service that dies during registration ends the activity.
		sendMessage(clientRegistration, false);
	}

	final void handleReply(Message reply) {
		switch (reply.what) {
		case 20000:
			dismissProgress();
			break;
		default:
			Log.w(LOG_TAG, "Unknown message: " + reply);
		}
	}

	private void sendMessage(Message message, boolean ignoreErrors) {
		if (serviceMessenger == null) {
			Log.w(LOG_TAG, "Service not connected, message not sent: "
					+ message);
		} else {
			try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
				if (ignoreErrors) {
					// the failure is deliberately ignored
				} else {
					Log.e(LOG_TAG,
							"RemoteException when sending message: " + message);
					onServiceLost();
				}
			}
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void bindToService() {
		bindService(new Intent(this, StoreService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
		progressDialog = ProgressDialog.show(StoreActivity.this,
				getString(R.string.please_wait), getString(R.string.preparing));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity);

		// Only on first creation; after recreation the fragment manager restores these fragments
		// itself, so adding them again would duplicate them.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, new SignInFragment()).commit();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.hint_container, new SignInHintFragment())
					.commit();
		}

		bindToService();
	}

	@Override
	protected void onDestroy() {
		try {
			dismissProgress();
			if (serviceMessenger != null) {
				// Errors are ignored so that a dead service during teardown does not call finish
				// again.
				sendMessage(Message.obtain(null, 10020), true);
			}
			unbindService(serviceConnection);
		} catch (Throwable e) {
			Log.w(LOG_TAG, "Error when unbinding from the service", e);
		}
		super.onDestroy();
	}
}
