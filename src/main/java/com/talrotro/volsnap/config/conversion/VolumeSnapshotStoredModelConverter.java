/*
 * Converter for the top-level volume snapshot configuration. Its converter list is empty, so
 * convert returns the object only when it already has the target class, and throws AssertionError
 * otherwise.
 */
package com.talrotro.volsnap.config.conversion;

import com.talrotro.volsnap.config.model.VolumeSnapshotConfigModel;

import java.util.ArrayList;
import java.util.List;

public class VolumeSnapshotStoredModelConverter extends StoredModelConverter<VolumeSnapshotConfigModel> {
    public VolumeSnapshotStoredModelConverter() {
        super(buildConverters());
    }

    private static List<StoredModelVersionConverter<VolumeSnapshotConfigModel>> buildConverters() {
        List<StoredModelVersionConverter<VolumeSnapshotConfigModel>> converters = new ArrayList<>();
        // Add converters to the list as they become required

        return converters;
    }
}
