package com.talrotro.model;

import java.util.function.Function;

/**
 * Watches stored models for changes made outside the program, such as an edited model file, and
 * posts an event for each change so that listeners reload the model.
 */
public interface ModelMonitor {

    /**
     * Starts watching the model of the given name. On each change, the factory is called with the
     * model name and the event it returns is posted.
     *
     * @param modelName name of the model, as ModelIO stores it
     * @param eventFactory creates the event posted for a change of the model
     */
    void registerModelMonitor(String modelName, Function<String, ? extends ModelChangedEvent> eventFactory);

    /**
     * Event posted when a monitored model changes.
     */
    interface ModelChangedEvent {
        /**
         * @return the name of the model that has changed
         */
        String getModelName();
    }
}
