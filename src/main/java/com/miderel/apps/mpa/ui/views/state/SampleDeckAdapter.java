/*
 * Adapter for the sample deck list that draws each Slot as a SampleDeckSlotView and reuses
 * recycled rows.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miderel.apps.mpa.model.slots.Slot;

import java.util.List;

final class SampleDeckAdapter extends ArrayAdapter {
    final SampleDeckStateView owner;

    SampleDeckAdapter(SampleDeckStateView sampleDeckStateView, Context context, int resource, List list) {
        super(context, resource, list);
        this.owner = sampleDeckStateView;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Each row gets its slot, whether the list has that position checked, and the assignment
        // string at the same index, so the owner's assignments must hold one entry per slot. The
        // resource id 0 is not used by this getView.
        SampleDeckSlotView sampleDeckSlotView = view != null ? (SampleDeckSlotView) view : new SampleDeckSlotView(getContext());
        sampleDeckSlotView.bind((Slot) getItem(position), this.owner.listView.isItemChecked(position), (String) this.owner.assignments.get(position));
        return sampleDeckSlotView;
    }
}
