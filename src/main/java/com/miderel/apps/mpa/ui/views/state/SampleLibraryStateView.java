/*
 * Shows a panel that swaps a single child view inside a container as engine state data arrives.
 * The constructor inflates the layout and builds the progress view once, starting a rotate
 * animation on its image. onStateChanged picks a view by the runtime type of the data, and
 * changeStateView installs it. The progress view is reused, so its label text is set in place
 * before each swap.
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

public class SampleLibraryStateView extends FrameLayout implements StateListener {
	private static final String TAG = SampleLibraryStateView.class.getSimpleName();

	private LinearLayout stateViewContainer;

	private View progressView;

	/**
	 * Starts null, so the first changeStateView call always installs a view.
	 */
	private View currentStateView = null;

	public SampleLibraryStateView(Context context) {
		super(context);

		addView(inflate(context, R.layout.sample_library_state, null));

		stateViewContainer = (LinearLayout) findViewById(R.id.state_container);

		// Inflated with no parent and only attached by changeStateView. It is kept as a field so
		// its label can be updated on later progress data.
		progressView = inflate(context, R.layout.sample_library_progress, null);
		ImageView iv = (ImageView) progressView.findViewById(R.id.progress);
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.rotate);
		iv.startAnimation(anim);
	}

	private void changeStateView(View newStateView) {
		// The identity check skips removing and re-adding the same view when progress updates
		// repeat; only the label text changes then.
		if (currentStateView != newStateView) {
			stateViewContainer.removeAllViews();
			stateViewContainer.addView(newStateView);
			stateViewContainer.forceLayout();

			currentStateView = newStateView;
		}
	}

	public void onStateChanged(EngineStateData stateData) {
		if (stateData instanceof SampleLibraryState.ProgressData) {
			SampleLibraryState.ProgressData pd = (SampleLibraryState.ProgressData) stateData;
			TextView label = (TextView) progressView.findViewById(R.id.label);
			label.setText(pd.getProgressLabel());

			changeStateView(progressView);

		} else if (stateData instanceof SampleLibraryState.NodeData) {
			// Also shows the progress view, whose label keeps whatever text was last set.
			changeStateView(progressView);

		} else if (stateData instanceof SampleLibraryState.ErrorData) {
			changeStateView(progressView);

		} else {
			// Data of any other type, including null (instanceof is false for null), leaves the
			// current view unchanged and is only logged.
			Log.w(TAG, "unknown data type: " + stateData);
		}
	}
}
