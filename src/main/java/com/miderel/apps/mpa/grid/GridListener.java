package com.miderel.apps.mpa.grid;

import java.util.Map;

public interface GridListener {

    void onModelChanged(GridModel gridModel);

    /**
     * Asks for a slot for the lane, chosen from the slot names given by slot id.
     */
    void onSlotChoiceRequested(GridModel gridModel, int lane, Map<Long, String> choices);
}
