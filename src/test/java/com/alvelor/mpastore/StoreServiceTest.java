/*
 * Drives StoreService through its messenger as a client would, against a local sign-in server.
 * Setup registers a reply messenger and expects reply 20000. Each sign-in then sends 10030 with
 * email and password in its data and reads the next reply: 20010 with the server's token on
 * success, 20001 with an error code for refused credentials, and 20001 without one when no server
 * answers.
 */
package com.alvelor.mpastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.alvelor.mpastore.server.SignInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreServiceTest {
	/**
	 * Copies of the service's replies in arrival order; nextReply indexes into this list by count.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	private StoreService storeService;
	private Messenger service;
	private SignInServer server;

	@Before
	public void register() throws Exception {
		server = new SignInServer("ann@example.com", "secret");
		storeService = Robolectric.setupService(StoreService.class);
		service = new Messenger(storeService.onBind(new Intent()));
		Message registration = Message.obtain(null, 10010);
		registration.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The reply is copied because the looper recycles the original message after
				// handleMessage returns.
				replies.add(Message.obtain(msg));
			}
		});
		service.send(registration);
		assertEquals(20000, nextReply().what);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Message signIn(String email, String password) throws Exception {
		Message signIn = Message.obtain(null, 10030);
		signIn.getData().putString("email", email);
		signIn.getData().putString("password", password);
		service.send(signIn);
		return nextReply();
	}

	/**
	 * Waits for one more reply than has arrived, idling the main looper every 10 ms for up to 2000
	 * tries, about 20 s; if none comes, get throws IndexOutOfBoundsException.
	 */
	private Message nextReply() throws InterruptedException {
		int wanted = replies.size() + 1;
		for (int i = 0; i < 2000 && replies.size() < wanted; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return replies.get(wanted - 1);
	}

	@Test
	public void signsInWithTheServersToken() throws Exception {
		server.start();
		Message reply = signIn("ann@example.com", "secret");
		assertEquals(20010, reply.what);
		assertEquals(server.tokenFor("ann@example.com"), reply.getData().getString("authToken"));
		assertNotNull(server.tokenFor("ann@example.com"));
	}

	@Test
	public void wrongPasswordAndNoServerFail() throws Exception {
		server.start();
		Message refused = signIn("ann@example.com", "wrong");
		assertEquals(20001, refused.what);
		assertEquals("INVALID_CREDENTIALS", refused.getData().getString("errorCode"));
		// With the server stopped, the sign-in fails to connect instead of being refused, so no
		// error code comes back.
		server.stop();
		Message unreachable = signIn("ann@example.com", "secret");
		assertEquals(20001, unreachable.what);
		assertNull(unreachable.getData().getString("errorCode"));
	}

	@Test
	public void destroyEndsTheSignInThread() throws Exception {
		server.start();
		assertEquals(20010, signIn("ann@example.com", "secret").what);
		Thread worker = null;
		// Finds the service's worker thread by scanning every live thread for a StoreThread whose
		// factory holds this service instance.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof StoreThread && ((StoreThread) thread).factory.service == storeService) {
				worker = thread;
			}
		}
		storeService.onDestroy();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}
}
