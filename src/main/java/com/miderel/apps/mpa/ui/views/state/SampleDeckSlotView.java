/*
 * Row view for one sample slot. bind stores the slot, its selected flag and a status text, then
 * updateViews fills in the name, status, icon and info from the slot's state and sets the
 * selection background. All three text views use the LCD label typeface.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;

public final class SampleDeckSlotView extends FrameLayout {
    /**
     * Null until bind is first called. updateViews dereferences it, so updateViews must run only
     * after bind.
     */
    private Slot slot;
    private boolean selected;
    private TextView infoView;
    private ImageView iconView;
    private TextView nameView;
    private TextView statusView;
    private String statusText;

    public SampleDeckSlotView(Context context) {
        super(context);
        this.slot = null;
        this.selected = false;
        this.statusText = null;
        addView(inflate(context, R.layout.sample_deck_slot, null));
        this.iconView = (ImageView) findViewById(R.id.icon);
        this.nameView = (TextView) findViewById(R.id.name);
        this.nameView.setTypeface(LcdScreen.labelTypeface);
        this.statusView = (TextView) findViewById(R.id.status);
        this.statusView.setTypeface(LcdScreen.labelTypeface);
        this.infoView = (TextView) findViewById(R.id.info);
        this.infoView.setTypeface(LcdScreen.labelTypeface);
    }

    /**
     * Slots that are not ready or are broken show the source file name as info, and a ready slot
     * shows its length, for example "250 ms". A state outside the three cases leaves the status,
     * icon and info as the previous bind set them, which matters because rows are reused.
     */
    private void updateViews() {
        this.nameView.setText(this.slot.getName());
        switch (this.slot.getState()) {
            case Slot.STATE_NOT_READY:
                this.statusView.setText("Loading...");
                this.iconView.setImageResource(R.drawable.ic_dialog_time);
                this.infoView.setText(this.slot.getSourceAudioFile().getFileName());
                break;
            case Slot.STATE_READY:
                this.statusView.setText(this.statusText);
                this.iconView.setImageResource(R.drawable.ic_volume);
                this.infoView.setText(this.slot.getSettings().getLengthMs() + " ms");
                break;
            case Slot.STATE_BROKEN:
                this.statusView.setText(Slot.getReasonString(this.slot.getBrokenReason()));
                this.iconView.setImageResource(R.drawable.ic_delete);
                this.infoView.setText(this.slot.getSourceAudioFile().getFileName());
                break;
        }
        // The background is set in both branches because a reused row may still carry the selector
        // from an earlier position.
        if (this.selected) {
            setBackgroundResource(R.drawable.list_selector);
        } else {
            setBackgroundDrawable(null);
        }
        requestLayout();
    }

    public void bind(Slot slot, boolean selected, String statusText) {
        this.slot = slot;
        this.selected = selected;
        this.statusText = statusText;
        updateViews();
    }
}
