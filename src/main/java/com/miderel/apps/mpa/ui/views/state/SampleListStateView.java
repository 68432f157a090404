/*
 * Shows the sample list screen: three buttons tied to the engine through controllers, and a list
 * fed from engine state data. Each onStateData call updates the buttons, clears the adapter and
 * the checked items, and then fills the list. It adds either one status string or the audio files,
 * filtered by a search query when one applies, and re-checks the selected files by position. The
 * adapter o and the click listener n are both given this view.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.engine.SampleListState$Data;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.apps.mpa.model.audioscan.AudioFiles;
import com.miderel.apps.mpa.ui.views.AnalogButton;

import java.util.ArrayList;

public class SampleListStateView extends FrameLayout implements p {
	private static final String TAG = SampleListStateView.class
			.getSimpleName();

	ListView sampleList;
	private ArrayAdapter adapter;

	private AnalogButton searchButton;
	private com.miderel.apps.mpa.ui.views.h searchButtonController;

	private AnalogButton rescanButton;
	private com.miderel.apps.mpa.ui.views.h rescanButtonController;

	private AnalogButton autoplayButton;
	private com.miderel.apps.mpa.ui.views.h autoplayButtonController;

	public SampleListStateView(Context context, Engine engine) {
		super(context);

		addView(inflate(context, R.layout.sample_list_state, null));

		searchButton = (AnalogButton) findViewById(R.id.search);
		// Each button gets its own controller, built from the button's model and the engine, and a
		// different number is passed to a.
		searchButtonController = new com.miderel.apps.mpa.ui.views.h(
				searchButton.getModel(), engine);
		searchButtonController.a(1085);
		searchButton.setController(searchButtonController);

		rescanButton = (AnalogButton) findViewById(R.id.rescan);
		rescanButtonController = new com.miderel.apps.mpa.ui.views.h(
				rescanButton.getModel(), engine);
		rescanButtonController.a(1090);
		rescanButton.setController(rescanButtonController);

		autoplayButton = (AnalogButton) findViewById(R.id.autoplay);
		autoplayButtonController = new com.miderel.apps.mpa.ui.views.h(
				autoplayButton.getModel(), engine);
		autoplayButtonController.a(1130);
		autoplayButton.setController(autoplayButtonController);

		initSampleList(context, engine);
	}

	private void initSampleList(Context context, final Engine engine) {
		sampleList = (ListView) findViewById(R.id.sample_list);
		sampleList.setFastScrollEnabled(true);
		sampleList.setSaveEnabled(true);

		// Starts from an empty ArrayList and is raw-typed, because the list holds both status
		// strings and AudioFile objects.
		adapter = new o(this, context, 0,
				new ArrayList());
		sampleList.setAdapter(adapter);
		sampleList.setOnItemClickListener(new n(this, engine));

		sampleList.setFocusable(false);
		sampleList.setTextFilterEnabled(false);
	}

	/**
	 * Expects the Bundle produced by onSaveInstanceState and unwraps the parent's state stored
	 * under "super". A Parcelable of any other type would fail the cast.
	 */
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		state = ((Parcelable) (bundle.getParcelable("super")));
		super.onRestoreInstanceState(state);
	}

	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The parent state is stored under the same "super" key that onRestoreInstanceState reads.
		bundle.putParcelable("super", super.onSaveInstanceState());
		return bundle;
	}

	public void onStateData(EngineStateData stateData) {
		// The cast assumes this view only ever receives SampleListState$Data.
		SampleListState$Data data = (SampleListState$Data) stateData;

		searchButtonController.a(data.isSearching());
		rescanButtonController.a(data.isScanning());
		autoplayButtonController.a(data.isAutoplay());

		// Clearing both the rows and the choices first rebuilds the list whole on every update, so
		// no stale check marks survive.
		adapter.clear();
		sampleList.clearChoices();

		// The order sets priority: an error beats scanning, and scanning beats an empty file list.
		// Each of these cases shows a single text row.
		if (data.getError() != null) {
			adapter.add("ERROR");
		} else if (data.isScanning()) {
			adapter.add("Scanning");
		} else if (data.getAudioFiles().isEmpty()) {
			adapter.add("No samples");
		} else {

			AudioFiles samplesMixin = data.getAudioFiles();
			// Filters only while searching and when the query has at least three characters. For
			// example, "ki" shows every file, while "kic" runs query.
			if (data.isSearching() && data.getSearchQuery().length() > 2) {
				samplesMixin = samplesMixin
						.query(data.getSearchQuery());
			}

			for (AudioFile sampleInfo : (Iterable<AudioFile>) samplesMixin) {
				adapter.add(sampleInfo);
			}

			// Positions come from samplesMixin, the same collection whose items were just added,
			// so indexes match the rows. Selected files removed by the filter give -1 and are
			// skipped.
			for (AudioFile sampleInfo : (Iterable<AudioFile>) data.getSelectedAudioFiles()) {
				int pos = samplesMixin.indexOf(sampleInfo);
				if (pos != -1) {
					sampleList.setItemChecked(pos, true);
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

}
