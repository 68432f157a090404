/*
 * Holds layers keyed by id, so adding a layer with an existing id replaces the old one. resize and
 * recycle apply to every layer, and resize re-renders each layer through its renderer.
 */
package com.miderel.apps.mpa.ui.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class LayerManager {

    private Map layers;

    public LayerManager() {
        this.layers = new HashMap();
    }

    public Layer getLayer(int id) {
        return (Layer) this.layers.get(id);
    }

    public void recycle() {
        for (Layer layer : (Collection<Layer>) this.layers.values()) {
            layer.recycle();
        }
    }

    public void resize(int width, int height) {
        for (Layer layer : (Collection<Layer>) this.layers.values()) {
            layer.resize(width, height);
        }
    }

    public void addLayer(Layer layer) {
        this.layers.put(layer.getId(), layer);
    }
    
}
