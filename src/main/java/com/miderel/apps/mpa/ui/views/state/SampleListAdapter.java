/*
 * Feeds the sample list. It turns audio files into reusable SampleItemView rows and any other
 * item, such as a status string, into a TextItemView label. Each row's check state is read from
 * the owning view's list.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miderel.apps.mpa.model.audioscan.AudioFile;

import java.util.List;

final class SampleListAdapter extends ArrayAdapter {
	final SampleListView owner;

	SampleListAdapter(SampleListView owner, Context ctx, int resId, List objects) {
		super(ctx, resId, objects);
		this.owner = owner;
	}

	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		if (item instanceof AudioFile) {
			return ((AudioFile) item).getId();
		} else {
			// Non-file items have no id of their own, so their identity hash serves instead.
			return System.identityHashCode(item);
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean checked = owner.listView.isItemChecked(position);

		View view;
		if (getItem(position) instanceof AudioFile) {
			AudioFile sample = (AudioFile) getItem(position);

			// Only a recycled SampleItemView is rebound; text rows are built anew each time.
			if (convertView instanceof SampleItemView) {
				((SampleItemView) convertView).setAudioFile(sample, checked);
				view = convertView;

			} else {
				view = new SampleItemView(getContext(), sample, checked);
			}

		} else {
			view = new TextItemView(getContext(), getItem(position).toString());
		}

		return view;
	}
}
