/*
 * Displays one audio file as a list row: its name, its directory, its type with formatted size,
 * and a check image for the selected state. Both the constructor and update store the file and the
 * flag and then call updateViews. A row can therefore be reused for a different file without
 * inflating again.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;

public class SampleListSampleView extends FrameLayout {
	private ImageView checkView;
	private TextView nameView;
	private TextView directoryView;
	private TextView infoView;

	private AudioFile audioFile;
	private boolean checked = false;

	public SampleListSampleView(Context context, AudioFile audioFile,
			boolean checked) {
		super(context);

		this.audioFile = audioFile;
		this.checked = checked;

		addView(inflate(context, R.layout.sample_list_sample, null));

		checkView = (ImageView) findViewById(R.id.check);
		nameView = (TextView) findViewById(R.id.name);
		// All three text fields share the LCD label typeface taken from LcdScreen.
		nameView.setTypeface(LcdScreen.labelTypeface);
		directoryView = (TextView) findViewById(R.id.directory);
		directoryView.setTypeface(LcdScreen.labelTypeface);
		infoView = (TextView) findViewById(R.id.info);
		infoView.setTypeface(LcdScreen.labelTypeface);

		updateViews();
	}

	/**
	 * Rebuilds every field from the current audioFile and checked flag. The checked state is shown
	 * by switching between the on and off drawables.
	 */
	private void updateViews() {
		nameView.setText(audioFile.getSampleName());
		directoryView.setText(audioFile.getDirectory());
		infoView.setText(audioFile.getType() + " " + audioFile.getFormattedSize());

		if (checked) {
			checkView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_check_buttonless_on));
		} else {
			checkView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_check_buttonless_off));
		}

		// Requests layout because the new text may change the row's size.
		requestLayout();
	}

	public AudioFile getAudioFile() {
		return audioFile;
	}

	/**
	 * Replaces the shown file and check state together, so the two never disagree.
	 */
	public void update(AudioFile audioFile, boolean checked) {
		this.audioFile = audioFile;
		this.checked = checked;
		updateViews();
	}
}
