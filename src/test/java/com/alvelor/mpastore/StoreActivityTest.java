/*
 * Opens the store activity against a real StoreService bound in-process, then checks the screen it
 * builds once that service is ready: the sign-in form in the content pane, the sign-in hint in its
 * container, a header view, and a progress dialog that is no longer showing.
 */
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

import com.alvelor.mpastore.fragments.SignInFragment;
import com.alvelor.mpastore.fragments.SignInHintFragment;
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
		// Robolectric hands this binder to any bindService call for the StoreService component, so
		// the activity connects to the service created above instead of failing to bind.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StoreService.class), service.onBind(new Intent()));
		activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
	}

	@Test
	public void showsTheSignInFormAndClosesTheDialogWhenTheServiceIsReady() {
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SignInFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.hint_container) instanceof SignInHintFragment);
		assertNotNull(activity.findViewById(R.id.header));
		// The latest dialog must be a progress dialog that is already dismissed by the time setup
		// has finished.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertFalse(dialog.isShowing());
	}
}
