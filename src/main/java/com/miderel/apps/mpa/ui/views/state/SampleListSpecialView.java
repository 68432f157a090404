/*
 * Builds a list row from the same layout as sample rows, but shows only the given text in the name
 * field. The info field is left empty and the check image is hidden.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;

public class SampleListSpecialView extends FrameLayout {

	public SampleListSpecialView(Context context, String str) {
		super(context);

		addView(inflate(context, R.layout.sample_list_sample, null));

		TextView nameView = (TextView) findViewById(R.id.name);
		nameView.setTypeface(LcdScreen.labelTypeface);
		nameView.setText(str);
		TextView infoView = (TextView) findViewById(R.id.info);
		infoView.setTypeface(LcdScreen.labelTypeface);
		infoView.setText("");
		ImageView image = (ImageView) findViewById(R.id.check);
		// INVISIBLE rather than GONE keeps the space the check image takes up in the layout.
		image.setVisibility(INVISIBLE);
		
	}

}
