/*
 * View for the program state that only inflates its layout; it has no handlers and no link to the
 * engine.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.widget.FrameLayout;

import com.miderel.apps.mpa.R;

public final class ProgramStateView extends FrameLayout {
    public ProgramStateView(Context context) {
        super(context);
        addView(inflate(getContext(), R.layout.program_state, null));
    }
}
