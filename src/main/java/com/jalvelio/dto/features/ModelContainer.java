package com.jalvelio.dto.features;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

/**
 * Holds one feature's model inside {@link FeaturesModel}. The model is absent when the feature is
 * not available or could not be read; an empty container serializes to an empty object.
 *
 * @param <T> the type of the feature's model
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ModelContainer<T> {

    /**
     * Never null; the constructor normalizes it.
     */
    private final Optional<T> model;

    /**
     * An empty container.
     */
    public ModelContainer() {
        this(Optional.empty());
    }

    /**
     * Jackson may pass null for an absent Optional property, so it is normalized here and
     * {@link #getModel()} never returns null.
     */
    @JsonCreator
    public ModelContainer(@JsonProperty("model") Optional<T> model) {
        this.model = model == null ? Optional.empty() : model;
    }

    public Optional<T> getModel() {
        return model;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModelContainer<?> that = (ModelContainer<?>) o;
        // Compares the wrapped values, so any two empty containers are equal.
        return Objects.equals(model, that.model);
    }

    @Override
    public int hashCode() {
        return Objects.hash(model);
    }

    @Override
    public String toString() {
        return "ModelContainer{" +
                "model=" + model +
                '}';
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Builds a container; without a model the container is empty.
     */
    public static class Builder<T> {
        /**
         * Null until model() is called; build() turns null into an empty container.
         */
        private T model;

        private Builder() {
        }

        public Builder<T> model(T model) {
            this.model = model;
            return this;
        }

        public ModelContainer<T> build() {
            // Calling model(null) gives the same empty container as not calling model() at all.
            return new ModelContainer<>(Optional.ofNullable(model));
        }
    }
}
