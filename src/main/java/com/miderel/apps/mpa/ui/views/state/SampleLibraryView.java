/*
 * Shows sample library progress in a container, driven by engine state updates. A single progress
 * view with a rotation animation is built once and swapped into the container by showView.
 * onStateChanged updates the view's label for progress data and shows that view for each
 * recognised data type.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.engine.SampleLibraryState;

public class SampleLibraryView extends FrameLayout implements StateListener {
	private static final String TAG = SampleLibraryView.class.getSimpleName();

	private View progressView;
	private LinearLayout container;
	/**
	 * Tracks what the container holds, so showView can skip rebuilding it when the same view is
	 * requested again.
	 */
	private View currentView = null;

	public SampleLibraryView(Context context) {
		super(context);

		View view = inflate(context, R.layout.sample_library_state, null);
		addView(view);

		container = (LinearLayout) findViewById(R.id.state_container);

		progressView = inflate(context, R.layout.sample_library_progress, null);
		ImageView progress = (ImageView) progressView.findViewById(R.id.progress);
		Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
		// The animation is started once here, on a progress view that is reused for every later
		// update rather than inflated again.
		progress.startAnimation(rotate);
	}

	private void showView(View view) {
		if (currentView != view) {
			container.removeAllViews();
			container.addView(view);
			container.forceLayout();
			currentView = view;
		}
	}

	@Override
	public void onStateChanged(EngineStateData data) {
		if (data instanceof SampleLibraryState.ProgressData) {
			SampleLibraryState.ProgressData progressData = (SampleLibraryState.ProgressData) data;

			TextView label = (TextView) progressView.findViewById(R.id.label);
			label.setText(progressData.getProgressLabel());
			showView(progressView);

		} else if (data instanceof SampleLibraryState.NodeData) {
			showView(progressView);

		} else if (data instanceof SampleLibraryState.ErrorData) {
			showView(progressView);

		} else {
			// Data of any other type leaves the container unchanged and is only logged.
			Log.w(TAG, "unknown data type: " + data);
		}
	}
}
