package com.jalvelio.ui.vss;

import java.util.Objects;

/**
 * One VSS provider in the provider combo box of the options. The combo shows toString: the name,
 * followed by the version when there is one.
 */
public final class VssProviderUiModel {
    private final String id;
    private final String name;
    private final String version;

    public VssProviderUiModel(String id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VssProviderUiModel)) {
            return false;
        }
        VssProviderUiModel that = (VssProviderUiModel) o;
        // All three fields count, so the same id with another name or version is a different combo
        // entry.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, version);
    }

    @Override
    public String toString() {
        // A null or empty version shows the name alone; otherwise e.g. name "Provider" and version
        // "2" show as "Provider (2)".
        if (version == null || version.isEmpty()) {
            return name;
        }
        return name + " (" + version + ")";
    }
}
