/*
 * Shows a plain text row, such as a status label in the sample list, reusing the sample row
 * layout.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;

public final class TextItemView extends FrameLayout {
		public TextItemView(Context ctx, String text) {
			super(ctx);

			addView(inflate(ctx, R.layout.sample_list_sample, null));

			TextView nameView = (TextView) findViewById(R.id.name);
			nameView.setTypeface(LcdScreen.labelTypeface);
			nameView.setText(text);

			TextView infoView = (TextView) findViewById(R.id.info);
			infoView.setTypeface(LcdScreen.labelTypeface);
			// The info line is cleared and the check icon is made INVISIBLE rather than GONE, so
			// the icon still takes up its space as in a sample row.
			infoView.setText("");

			ImageView check = (ImageView) findViewById(R.id.check);
			check.setVisibility(View.INVISIBLE);
		}
	}
