/*
 * Presents a parsed version-0 model through the Optional-based settings view, reading from the
 * wrapped model on every call. The enabled and available flags are primitives in the model, so
 * they always come back present. The volume set and the path are wrapped only when non-null.
 * toString builds its text through these same getters and the model, so it shows what callers see.
 */
package com.talrotro.volsnaps.dummy.config;

import com.talrotro.volsnaps.dummy.config.model.DummyProviderConfigModelV0;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.Set;

public class V0ConfigAdapter implements DummyProviderOptionalConfig {

    private final DummyProviderConfigModelV0 model;

    public V0ConfigAdapter(@Nonnull DummyProviderConfigModelV0 model) {
        this.model = model;
    }

    @Override
    public Optional<Boolean> isEnabled() {
        return Optional.of(model.isEnabled());
    }

    @Override
    public Optional<Boolean> isAvailable() {
        return Optional.of(model.isAvailable());
    }

    @Override
    public Optional<Set<String>> getSupportedVolumes() {
        Set<String> supportedVolumes = model.getSupportedVolumes();
        // The V0 model's constructor replaces a null set with an empty one, so with that model
        // this yields a present, possibly empty, set.
        if (supportedVolumes != null) {
            return Optional.of(supportedVolumes);
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> getRedirectRootPath() {
        String path = model.getRedirectRootPath();
        // A null path, as when the JSON omits redirectRootPath, maps to Optional.empty.
        if (path != null) {
            return Optional.of(path);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("V0ConfigAdapter{");
        sb.append("enabled=");
        if (isEnabled().isPresent()) {
            sb.append(isEnabled().get());
        } else {
            sb.append("<none>");
        }

        sb.append(", available=");
        if (isAvailable().isPresent()) {
            sb.append(isAvailable().get());
        } else {
            sb.append("<none>");
        }

        sb.append(", supportedVolumes=");
        if (model.getSupportedVolumes() != null && !model.getSupportedVolumes().isEmpty()) {
            boolean first = true;
            for (String vol: model.getSupportedVolumes()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append('\'');
                sb.append(vol);
                sb.append('\'');
            }
        } else {
            sb.append("<none>");
        }

        sb.append(", redirectRootPath=");
        if (getRedirectRootPath().isPresent()) {
            sb.append('\'');
            sb.append(getRedirectRootPath().get());
            sb.append('\'');
        } else {
            sb.append("<none>");
        }

        sb.append('}');
        return sb.toString();
    }
}
