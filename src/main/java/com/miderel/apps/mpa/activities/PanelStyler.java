/*
 * View visitor that gives each visited TextView the AnalogButton typeface and binds each
 * AnalogButton with an instrument id above zero to the engine bridge.
 */
package com.miderel.apps.mpa.activities;

import android.view.View;
import android.widget.TextView;

import com.miderel.apps.mpa.ui.util.ViewVisitor;
import com.miderel.apps.mpa.ui.views.AnalogButton;

final class PanelStyler extends ViewVisitor {
    final SequencerActivity activity;

    PanelStyler(SequencerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected boolean visit(View v) {
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(AnalogButton.typeface);
        } else if (v instanceof AnalogButton) {
            final AnalogButton b = (AnalogButton) v;
            final int instId = b.getInstrumentId();
            // Ids of zero or below stay unbound.
            if (instId > 0) {
                activity.engineBridge.bindButton(b);
            }
        }
        // Returns true for every view.
        return true;
    }
}
