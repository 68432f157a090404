/*
 * Hosts the sample list screen: three buttons that send fixed keys to the engine through touch
 * handlers, and a list whose rows come from SampleListAdapter. Each engine state update sets the
 * buttons' lit state, then rebuilds the list contents and check marks from scratch.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.engine.SampleListState;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.apps.mpa.model.audioscan.AudioFiles;
import com.miderel.apps.mpa.ui.views.AnalogButton;
import com.miderel.apps.mpa.ui.views.EngineTouchHandler;

import java.util.ArrayList;

public class SampleListView extends FrameLayout implements StateListener {
	private static final String TAG = SampleListView.class.getSimpleName();

	/**
	 * Package-private because the adapter reads each row's checked state from it when building
	 * rows.
	 */
	ListView listView;

	private ArrayAdapter adapter;

	private AnalogButton searchButton;
	private EngineTouchHandler searchController;

	private AnalogButton rescanButton;
	private EngineTouchHandler rescanController;

	private AnalogButton autoplayButton;
	private EngineTouchHandler autoplayController;

	public SampleListView(Context context, Engine engine) {
		super(context);

		View view = inflate(context, R.layout.sample_list_state, null);
		addView(view);

		searchButton = (AnalogButton) findViewById(R.id.search);
		searchController = new EngineTouchHandler(searchButton.getIndicator(), engine);
		searchController.setKey(1085);
		searchButton.setTouchHandler(searchController);

		rescanButton = (AnalogButton) findViewById(R.id.rescan);
		rescanController = new EngineTouchHandler(rescanButton.getIndicator(), engine);
		rescanController.setKey(1090);
		rescanButton.setTouchHandler(rescanController);

		autoplayButton = (AnalogButton) findViewById(R.id.autoplay);
		autoplayController = new EngineTouchHandler(autoplayButton.getIndicator(), engine);
		autoplayController.setKey(1130);
		autoplayButton.setTouchHandler(autoplayController);

		setupListView(context, engine);
	}

	private void setupListView(Context context, Engine engine) {
		listView = (ListView) findViewById(R.id.sample_list);
		listView.setFastScrollEnabled(true);
		listView.setSaveEnabled(true);

		ArrayList<Object> items = new ArrayList<Object>();
		adapter = new SampleListAdapter(this, context, 0, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new SampleListItemClickListener(this, engine));
		listView.setFocusable(false);
		listView.setTextFilterEnabled(false);
	}

	@Override
	public void onStateChanged(EngineStateData data) {
		SampleListState.Data s = (SampleListState.Data) data;

		searchController.setSustained(s.isSearching());
		rescanController.setSustained(s.isScanning());
		autoplayController.setSustained(s.isAutoplay());

		// Clearing items and choices first means nothing from the previous state survives; every
		// update starts from an empty list.
		adapter.clear();
		listView.clearChoices();

		// Only one of these branches fills the list. An error wins over scanning, and scanning
		// wins over an empty file set; each of these is shown as a single text row.
		if (s.getError() != null) {
			adapter.add("ERROR");

		} else if (s.isScanning()) {
			adapter.add("Scanning");

		} else if (s.getAudioFiles().isEmpty()) {
			adapter.add("No samples");

		} else {
			AudioFiles audioFiles = s.getAudioFiles();
			// The query filters only once it has three or more characters. With "ab" every file is
			// listed; with "abc" only the filtered result is listed.
			if (s.isSearching() && s.getSearchQuery().length() > 2) {
				audioFiles = audioFiles.query(s.getSearchQuery());
			}

			for (AudioFile audioFile : audioFiles) {
				adapter.add(audioFile);
			}

			// Selections are matched by index in the list actually shown, so a selected file that
			// the query filtered out gets indexOf -1 and is skipped.
			for (AudioFile audioFile : s.getSelectedAudioFiles()) {
				int position = audioFiles.indexOf(audioFile);
				if (position != -1) {
					listView.setItemChecked(position, true);
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast expects the Bundle built by onSaveInstanceState; any other Parcelable type here
		// would throw ClassCastException.
		Bundle b = (Bundle) state;
		Parcelable superState = b.getParcelable("super");
		super.onRestoreInstanceState(superState);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle b = new Bundle();
		// This key must match the one read back in onRestoreInstanceState.
		b.putParcelable("super", superState);

		return b;
	}
}
