/*
 * Serves bound clients through its Messenger, with dispatchMessage routing by code. Code 10010
 * attaches the sender's replyTo to the session and answers 20000, and 10020 detaches it. Code
 * 10030 queues a sign-in whose result reaches the client through the same session. Requests run on
 * one background thread created in onCreate along with the client.
 */
package com.alvelor.mpastore;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.alvelor.mpastore.messaging.MessengerQueue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoreService extends Service {
	final static String LOG_TAG = StoreService.class.getSimpleName();

	private ExecutorService executor;
	StoreClient client;
	final MessengerQueue session = new MessengerQueue();
	private final Messenger messenger = new Messenger(new ServiceHandler(this));

	void dispatchMessage(Message message) {
		try {
			switch (message.what) {
			case 10010:
				registerClient(message.replyTo);
				break;
			case 10020:
				disconnect();
				break;
			case 10030:
				submitSignIn(message.getData());
				break;
			default:
				Log.w(LOG_TAG, "unknown message: " + message);
			}
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Error processing message: " + message, e);
		}
	}

	private void submitSignIn(Bundle arguments) {
		String email = arguments.getString("email");
		String password = arguments.getString("password");
		if (email == null || password == null) {
			throw new NullPointerException("Email or password not specified");
		}
		
		// The single-thread executor runs sign-ins one at a time in submission order.
		executor.submit(new SignInTask(this, email, password));
	}

	private void registerClient(Messenger client) {
		session.attach(client);

		// let the client know we're initialized
		session.send(Message.obtain(null, 20000));
	}

	private void disconnect() {
		session.detach();
	}

	private ExecutorService createExecutor() {
		return Executors.newSingleThreadExecutor(new StoreThreadFactory(this));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		client = new StoreClient();
		executor = createExecutor();
	}

	@Override
	public void onDestroy() {
		// shutdown refuses new submissions but lets already queued sign-ins run.
		executor.shutdown();
		super.onDestroy();
	}

}
