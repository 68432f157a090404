/*
 * Shows the static song state layout; engine state updates are ignored, and onMessage returns
 * false for every message.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.EngineStateData;

public final class SongStateView extends FrameLayout implements MessageCallback, StateListener {
	public SongStateView(Context ctx) {
		super(ctx);

		View v = inflate(ctx, R.layout.song_state, null);
		addView(v);
	}

	@Override
	public void onStateChanged(EngineStateData data) {
	}

	@Override
	public boolean onMessage(Message msg) {
		// Returning false tells the caller that this view did not consume the message.
		boolean handled;
		switch (msg.what) {
			default:
				handled = false;
				break;
		}
		return handled;
	}
}
