package com.alvelor.mpastore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alvelor.mpastore.fragments.SignInFragment;
import com.alvelor.mpastore.fragments.SignInHintFragment;
import com.alvelor.mpastore.server.SignInServer;
import com.miderel.apps.mpa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
	private StoreActivity activity;

	@Before
	public void open() {
		Application app = RuntimeEnvironment.getApplication();
		StoreService service = Robolectric.setupService(StoreService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StoreService.class), service.onBind(new Intent()));
		activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
	}

	@Test
	public void showsTheSignInFormAndClosesTheDialogWhenTheServiceIsReady() {
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SignInFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.hint_container) instanceof SignInHintFragment);
		assertNotNull(activity.findViewById(R.id.header));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theSignInButtonSignsIn() throws Exception {
		SignInServer server = new SignInServer("ann@example.com", "secret");
		server.start();
		try {
			((TextView) activity.findViewById(R.id.email)).setText("ann@example.com");
			((TextView) activity.findViewById(R.id.password)).setText("secret");
			activity.findViewById(R.id.sign_in).performClick();
			// the activity does nothing yet with the reply: the server's issued token shows the sign-in
			for (int i = 0; i < 2000 && server.tokenFor("ann@example.com") == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertNotNull(server.tokenFor("ann@example.com"));
		} finally {
			server.stop();
		}
	}
}
