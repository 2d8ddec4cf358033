/*
 * Presents a deserialized version-0 model through the LvmProviderOptionalConfig view, turning the
 * model's "unset" markers into empty optionals: zero for sizes, and null or empty for the mount
 * root. Volume entries are wrapped in a new VolumeConfigAdapter on each call, so repeated lookups
 * return distinct wrappers over the same model entry. toString reuses the same getters, so it
 * shows exactly what callers see.
 */
package com.talrotro.volsnaps.lvm.config;

import com.talrotro.volsnaps.lvm.config.model.LvmProviderConfigModelV0;

import jakarta.annotation.Nonnull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

public class V0ConfigAdapter implements LvmProviderOptionalConfig {

    private final LvmProviderConfigModelV0 model;

    public V0ConfigAdapter(@Nonnull LvmProviderConfigModelV0 model) {
        this.model = model;
    }

    @Override
    public OptionalInt getDefaultSnapshotSizePercent() {
        // A 0 in the model, which is also what an omitted JSON field yields, reads as not
        // configured. For example, 0 gives empty and 25 gives OptionalInt.of(25).
        if (model.getDefaultSnapshotSizePercent() == 0) {
            return OptionalInt.empty();
        } else {
            return OptionalInt.of(model.getDefaultSnapshotSizePercent());
        }
    }

    @Override
    public Optional<Path> getSnapshotMountRoot() {
        String mountRoot = model.getSnapshotMountRoot();
        // An empty string is handled like null, so "" never becomes Paths.get("").
        if (mountRoot == null || mountRoot.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(Paths.get(mountRoot));
        }
    }

    @Override
    public Optional<Map<String, ? extends VolumeConfig>> getVolumeConfig() {
        Map<String, LvmProviderConfigModelV0.VolumeConfig> volumeConfigs = model.getVolumeConfig();
        if (volumeConfigs == null) {
            return Optional.empty();
        }
        // Builds a fresh map on every call. The keys come from a key set, so they are unique and
        // toMap never sees a duplicate. For example, {"root": {snapshotSizePercent: 10}} becomes
        // {"root" -> adapter reporting 10}.
        return Optional.of(volumeConfigs.keySet().stream()
                .collect(Collectors.toMap(
                        Function.identity(),
                        vol -> new VolumeConfigAdapter(volumeConfigs.get(vol)))));
    }

    @Override
    public Optional<? extends VolumeConfig> getVolumeConfig(String volume) {
        Map<String, LvmProviderConfigModelV0.VolumeConfig> volumeConfigs = model.getVolumeConfig();
        if (volumeConfigs == null) {
            return Optional.empty();
        }
        LvmProviderConfigModelV0.VolumeConfig volumeConfig = volumeConfigs.get(volume);
        if (volumeConfig != null) {
            return Optional.of(new VolumeConfigAdapter(volumeConfig));
        }
        return Optional.empty();
    }

    @Override
    public Optional<Boolean> isEnabled() {
        // Always present because the model stores a primitive; a false from an omitted field is
        // reported the same as an explicit false.
        return Optional.of(model.isEnabled());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("V0ConfigAdapter{");
        sb.append("enabled=");
        if (isEnabled().isPresent()) {
            sb.append(isEnabled().get());
        } else {
            sb.append("<none>");
        }
        sb.append(", defaultSnapshotSizePercent=");
        if (getDefaultSnapshotSizePercent().isPresent()) {
            sb.append(getDefaultSnapshotSizePercent().getAsInt());
        } else {
            sb.append("<none>");
        }
        sb.append(", snapshotMountRoot=");
        if (getSnapshotMountRoot().isPresent()) {
            sb.append('\'');
            sb.append(getSnapshotMountRoot().get());
            sb.append('\'');
        } else {
            sb.append("<none>");
        }
        sb.append(", volumeConfig={");
        // Show VolumeConfig as list sorted by volume, and elide unspecified entries.
        Set<String> vols = new TreeSet<>();
        if (model.getVolumeConfig() != null) {
            vols.addAll(model.getVolumeConfig().keySet());
        }
        boolean first = true;
        for (String vol : vols) {
            Optional<? extends VolumeConfig> vc = getVolumeConfig(vol);
            if (vc.isPresent()) {
                if (!first) sb.append(',');
                first = false;
                sb.append('\'');
                sb.append(vol);
                sb.append("'=");
                // Appends the Optional itself, so each entry prints as
                // Optional[VolumeConfigAdapter{...}].
                sb.append(vc);
            }
        }
        sb.append("}}");
        return sb.toString();
    }

    /**
     * Wraps one model volume entry and maps its nullable Integer onto OptionalInt.
     */
    private static class VolumeConfigAdapter implements VolumeConfig {

        private final LvmProviderConfigModelV0.VolumeConfig model;

        VolumeConfigAdapter(LvmProviderConfigModelV0.VolumeConfig model) {
            this.model = model;
        }

        @Override
        public OptionalInt getSnapshotSizePercent() {
            // Both null (field omitted) and 0 mean not set. For example, 15 gives
            // OptionalInt.of(15), while 0 or null gives empty.
            if (model.getSnapshotSizePercent() == null
                    || model.getSnapshotSizePercent() == 0) {
                return OptionalInt.empty();
            } else {
                return OptionalInt.of(model.getSnapshotSizePercent());
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("VolumeConfigAdapter{");
            sb.append("snapshotSizePercent=");
            OptionalInt perc = getSnapshotSizePercent();
            if (perc.isPresent()) {
                sb.append(perc.getAsInt());
            } else {
                sb.append("<none>");
            }
            sb.append('}');
            return sb.toString();
        }
    }
}
