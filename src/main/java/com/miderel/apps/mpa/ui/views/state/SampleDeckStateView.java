/*
 * Shows the engine's sample deck as one list. Each state update rebuilds the list from scratch:
 * the slots, the parallel assignment strings the adapter reads, and the checked row for the active
 * slot. Clicking a row posts a message for that slot to the engine.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.engine.SampleDeckState;
import com.miderel.apps.mpa.model.slots.Slot;

import java.util.ArrayList;
import java.util.List;

public final class SampleDeckStateView extends FrameLayout implements StateListener {
    ArrayAdapter adapter;
    List assignments;
    ListView listView;

    public SampleDeckStateView(Context context, Engine engine) {
        super(context);
        this.assignments = new ArrayList();
        addView(inflate(context, R.layout.sample_deck_state, null));
        this.listView = (ListView) findViewById(R.id.sample_deck_list);
        this.adapter = new SampleDeckAdapter(this, context, 0, new ArrayList());
        this.listView.setOnItemClickListener(new SampleItemClickListener(this, engine));
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onStateChanged(EngineStateData engineStateData) {
        SampleDeckState.Data data = (SampleDeckState.Data) engineStateData;
        this.adapter.clear();
        this.listView.clearChoices();
        // All three are cleared together so that rows, checked state and assignment strings stay
        // aligned by index with the new slot list.
        this.assignments.clear();
        for (Slot slot : (List<Slot>) data.getSlots()) {
            this.adapter.add(slot);
        }
        this.assignments.addAll(data.getAssignmentInfo());
        this.adapter.notifyDataSetChanged();
        if (data.getActiveSlot() != null) {
            // The active slot is checked at its index in the new slot list, for example index 2
            // for the third slot. If it is absent, indexOf returns -1 and no row is checked.
            int activeIndex = data.getSlots().indexOf(data.getActiveSlot());
            if (activeIndex >= 0) {
                this.listView.setItemChecked(activeIndex, true);
            }
        }
    }
}
