/*
 * Turns a click on a sample row into an engine message with code 1110 that carries that row's
 * audio file. Clicks on text rows, which are not SampleItemView instances, post nothing.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineMessages;

final class SampleListItemClickListener implements AdapterView.OnItemClickListener {
	final SampleListView owner;
	final Engine engine;

	SampleListItemClickListener(SampleListView owner, Engine engine) {
		this.owner = owner;
		this.engine = engine;
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long l) {
		if (view instanceof SampleItemView) {
			Message msg = EngineMessages.obtain(1110, 0, ((SampleItemView)view).getAudioFile());
			engine.postMessage(msg);
		}
	}
}
