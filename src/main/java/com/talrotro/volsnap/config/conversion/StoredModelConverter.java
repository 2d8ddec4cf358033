/*
 * Upgrades a stored configuration object from the model class it was read as to a requested class,
 * one version step at a time. The constructor indexes the converters by source class once. convert
 * then looks up the converter for the current object's exact class, applies it, and repeats until
 * that class equals the target.
 */
package com.talrotro.volsnap.config.conversion;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredModelConverter<MODEL> {
    private static final Logger log = LoggerFactory.getLogger(StoredModelConverter.class);

    /**
     * Keyed by getFromClass, with at most one converter per source class, so the path from any
     * class is fixed.
     */
    private final Map<Class<? extends MODEL>, StoredModelVersionConverter<MODEL>> converters;

    StoredModelConverter(@Nonnull List<StoredModelVersionConverter<MODEL>> converters) {
        this.converters = buildConverterMap(converters);
    }

    public <TARGET_MODEL extends MODEL> TARGET_MODEL convert(MODEL model, Class<TARGET_MODEL> targetModelClass) {
        // This is an exact class match, not instanceof, so a subclass of the target still goes
        // through conversion.
        if (model.getClass().equals(targetModelClass)) {
            return (TARGET_MODEL) model;
        }

        Set<Class<?>> intermediates = new HashSet<>();
        while (!targetModelClass.equals(model.getClass())) {
            // A class seen twice means the chain cycles, for example A to B to A, so this throws
            // instead of looping forever.
            if (intermediates.contains(model.getClass())) {
                throw new AssertionError("Recursive model conversions");
            }
            intermediates.add(model.getClass());
            StoredModelVersionConverter<MODEL> converter = converters.get(model.getClass());
            if (converter == null) {
                throw new AssertionError("No converter for " + model.getClass().getName());
            }

            MODEL newModel = converter.convert(model);
            // Each step must yield exactly the class the converter declared; otherwise the next
            // lookup would follow a different chain than the map describes.
            if (!newModel.getClass().equals(converter.getToClass())) {
                throw new AssertionError(String.format("Converter %s returned %s when %s was expected", converter.getClass().getName(), newModel.getClass().getName(), converter.getToClass().getName()));
            }
            log.debug("Converted model {} to {}", model, newModel);
            model = newModel;
        }

        return (TARGET_MODEL) model;
    }

    private Map<Class<? extends MODEL>, StoredModelVersionConverter<MODEL>> buildConverterMap(List<StoredModelVersionConverter<MODEL>> converters) {
        Map<Class<? extends MODEL>, StoredModelVersionConverter<MODEL>> m = new HashMap<>();
        converters.forEach(converter -> {
            // A converter whose source and target are the same class would never move convert
            // towards its target.
            if (converter.getFromClass().equals(converter.getToClass())) {
                throw new AssertionError("Converter " + converter.getClass().getName() + " loops");
            }
            if (m.containsKey(converter.getFromClass())) {
                StoredModelVersionConverter<MODEL> duplicate = m.get(converter.getFromClass());
                throw new AssertionError(String.format("Duplicate converters from %s (%s and %s)", converter.getFromClass().getName(), duplicate.getClass().getName(), converter.getClass().getName()));
            }
            m.put(converter.getFromClass(), converter);
        });

        return m;
    }
}
