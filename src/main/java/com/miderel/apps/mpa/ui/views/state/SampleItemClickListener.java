/*
 * On each click in the sample deck list, posts engine message 1200 with argument 0 and the clicked
 * Slot. The row position indexes straight into the owner's adapter.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.view.View;
import android.widget.AdapterView;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineMessages;
import com.miderel.apps.mpa.model.slots.Slot;

final class SampleItemClickListener implements AdapterView.OnItemClickListener {
    final SampleDeckStateView owner;
    final Engine engine;

    SampleItemClickListener(SampleDeckStateView sampleDeckStateView, Engine engine) {
        this.owner = sampleDeckStateView;
        this.engine = engine;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        this.engine.postMessage(EngineMessages.obtain(1200, 0, (Slot) this.owner.adapter.getItem(position)));
    }
}
