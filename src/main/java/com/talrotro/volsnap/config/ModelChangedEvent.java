package com.talrotro.volsnap.config;

import com.talrotro.model.ModelMonitor;

/**
 * Event sent when the model changes
 */
public class ModelChangedEvent implements ModelMonitor.ModelChangedEvent {
    private final String modelName;

    /**
     * Package-private, so these events are only created within the config package.
     */
    ModelChangedEvent(String modelName) {
        this.modelName = modelName;
    }

    /**
     * @return the name of the model that has changed
     */
    public String getModelName() {
        return modelName;
    }
}
