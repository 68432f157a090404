/*
 * Screen for the sample grid: it inflates its layout, builds a GridPresenter over the engine and
 * hands it to the grid view. Seven buttons each run an action on release: paging, zooming,
 * choosing or erasing a lane, or opening track management. Choosing and erasing a lane go through
 * dialogs that list every lane. Engine state changes are ignored here.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.FrameLayout;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.grid.EditableGridModel;
import com.miderel.apps.mpa.grid.GridPresenter;
import com.miderel.apps.mpa.grid.GridView;
import com.miderel.apps.mpa.ui.views.AnalogButton;

public final class GridStateView extends FrameLayout implements StateListener {
    /**
     * Package-private; the action and dialog listener classes in this package call it directly.
     */
    EditableGridModel gridController;
    private GridView gridView;

    public GridStateView(Context context, Engine engine) {
        super(context);
        addView(inflate(context, R.layout.grid_state, null));
        this.gridController = new GridPresenter(engine);
        this.gridView = (GridView) findViewById(R.id.grid);
        this.gridView.setPresenter(this.gridController);
        // Posts the same empty message 1750 that ZoomInAction posts after each zoom-in.
        engine.postEmptyMessage(1750);
        setButtonAction(R.id.left, new LeftArrowAction(this));
        setButtonAction(R.id.right, new RightArrowAction(this));
        setButtonAction(R.id.zoom_in, new ZoomInAction(this, engine));
        setButtonAction(R.id.zoom_out, new ZoomOutAction(this, engine));
        setButtonAction(R.id.slots, new ChooseLaneAction(this));
        setButtonAction(R.id.settings, new TrackManageAction(this, engine));
        setButtonAction(R.id.erase_lane, new EraseLaneAction(this));
    }

    final void showChangeLaneDialog() {
        // One entry per lane, so dialog position equals lane index. Index 0 reads "Lane #1: " plus
        // its title, or "(no sample)" when isLaneAssigned is false.
        String[] items = new String[this.gridController.getLaneCount()];
        for (int i = 0; i < items.length; i++) {
            CharSequence laneName;
            StringBuilder entry = new StringBuilder().append("Lane #").append(i + 1).append(": ");
            if (this.gridController.isLaneAssigned(i)) {
                laneName = this.gridController.getTitle(i);
            } else {
                laneName = "(no sample)";
            }
            items[i] = entry.append(laneName).toString();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(items, new ChangeLaneClickListener(this));
        builder.setTitle("Choose lane to change");
        builder.show();
    }

    /**
     * Each id must name an AnalogButton in the inflated layout, or the cast or the setHandler call
     * fails. The runnable runs on button release, after the decay handler's own release handling,
     * with a decay of 0.25.
     */
    private void setButtonAction(int buttonId, Runnable runnable) {
        AnalogButton analogButton = (AnalogButton) findViewById(buttonId);
        analogButton.setHandler(new RunAfterTouchListener(this, analogButton.getPadModel(), 0.25f, runnable));
    }

    /**
     * Builds the same lane list as showChangeLaneDialog, but the pick goes to
     * EraseLaneClickListener, which erases that lane.
     */
    final void showEraseLaneDialog() {
        String[] items = new String[this.gridController.getLaneCount()];
        for (int i = 0; i < items.length; i++) {
            CharSequence laneName;
            StringBuilder entry = new StringBuilder().append("Lane #").append(i + 1).append(": ");
            if (this.gridController.isLaneAssigned(i)) {
                laneName = this.gridController.getTitle(i);
            } else {
                laneName = "(no sample)";
            }
            items[i] = entry.append(laneName).toString();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(items, new EraseLaneClickListener(this));
        builder.setTitle("Choose lane to erase");
        builder.show();
    }

    @Override
    public void onStateChanged(EngineStateData engineStateData) {
    }
}
