/*
 * Displays one audio file as a list row, showing its sample name, directory, type with formatted
 * size, and a checked or unchecked icon. The constructor inflates the row layout, looks up its
 * child views, applies the LCD label typeface and fills them. setAudioFile lets a recycled row be
 * rebound to another file and check state.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;

public final class SampleItemView extends FrameLayout {
	private boolean checked = false;
	private AudioFile audioFile;

	private ImageView checkIcon;
	private TextView nameView;
	private TextView directoryView;
	private TextView infoView;

	public SampleItemView(Context ctx, AudioFile audioFile, boolean checked) {
		super(ctx);

		this.audioFile = audioFile;
		this.checked = checked;

		addView(inflate(ctx, R.layout.sample_list_sample, null));

		checkIcon = (ImageView) findViewById(R.id.check);

		nameView = (TextView) findViewById(R.id.name);
		nameView.setTypeface(LcdScreen.labelTypeface);

		directoryView = (TextView) findViewById(R.id.directory);
		directoryView.setTypeface(LcdScreen.labelTypeface);

		infoView = (TextView) findViewById(R.id.info);
		infoView.setTypeface(LcdScreen.labelTypeface);

		updateViews();
	}

	/**
	 * Refreshes every child from the current file and flag. It must run after the child lookups in
	 * the constructor, because it dereferences those fields.
	 */
	private void updateViews() {
		nameView.setText(audioFile.getSampleName());
		directoryView.setText(audioFile.getDirectory());

		// Type and size are joined by a single space into one line.
		infoView.setText(audioFile.getType() + " " + audioFile.getFormattedSize());

		if (checked) {
			checkIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_buttonless_on));
		} else {
			checkIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_buttonless_off));
		}

		requestLayout();
	}

	public AudioFile getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(AudioFile model, boolean checked) {
		this.audioFile = model;
		this.checked = checked;
		updateViews();
	}
}
