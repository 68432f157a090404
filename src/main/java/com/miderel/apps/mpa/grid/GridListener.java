package com.miderel.apps.mpa.grid;

import java.util.Map;

public interface GridListener {

    void onModelChanged(GridModel gridModel);

    /**
     * Carries the index of a single changed cell and a map of its changed values.
     */
    void onModelUpdated(GridModel gridModel, int modelIndex, Map<String, Object> changes);
}
