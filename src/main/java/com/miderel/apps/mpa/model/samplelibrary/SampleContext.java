/*
 * Holds the engine and the model store fetched from it at construction, for nodes that build
 * AudioFile objects against that model.
 */
package com.miderel.apps.mpa.model.samplelibrary;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.model.ModelStore;

public final class SampleContext {

    private Engine engine;
    private ModelStore model;
    
    
    public SampleContext(Engine engine) {
        this.engine = engine;
        this.model = engine.getEngineModel();
    }

    
    public ModelStore getModel() {
        return model;
    }
}
