/*
 * Converts the annotated LVM and JFS2 volume snapshot transfer models into their plain
 * counterparts. Each provider-level method copies the top-level fields and hands the per-volume
 * map to a map helper. The helper streams the entries and rebuilds each value with the per-volume
 * converter, keeping the keys unchanged.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.volsnaps.jfs2.Jfs2ProviderAnnotatedTransferModel;
import com.jalvelio.dto.volsnaps.jfs2.Jfs2ProviderTransferModel;
import com.jalvelio.dto.volsnaps.lvm.LvmProviderAnnotatedTransferModel;
import com.jalvelio.dto.volsnaps.lvm.LvmProviderTransferModel;

import java.util.Map;
import java.util.stream.Collectors;

class VolsnapConversionUtils {

    static Map<String, LvmProviderTransferModel.VolumeTransferModel> lvmProviderVolumeMapAnnotatedToNormal(
            Map<String, LvmProviderAnnotatedTransferModel.VolumeAnnotatedTransferModel> volumeConfig
    ) {
        // Keys come from an existing map, so Collectors.toMap meets no duplicates; the result is a
        // new map, and an empty input gives an empty map.
        return volumeConfig.entrySet()
                .stream()
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                VolsnapConversionUtils::lvmProviderVolumeAnnotatedToNormal
                        )
                );
    }

    /**
     * Takes the whole entry so it can serve directly as the toMap value mapper; the key is
     * ignored, and only the snapshot size percent is carried over.
     */
    static LvmProviderTransferModel.VolumeTransferModel lvmProviderVolumeAnnotatedToNormal(
            Map.Entry<String, LvmProviderAnnotatedTransferModel.VolumeAnnotatedTransferModel> entry
    ) {
        return new LvmProviderTransferModel.VolumeTransferModel(
                entry.getValue().getSnapshotSizePercent()
        );
    }

    static LvmProviderTransferModel lvmProviderAnnotatedToNormal(
            LvmProviderAnnotatedTransferModel lvmProviderAnnotated
    ) {
        // Passes the enabled flag, the default snapshot size percent, the mount root and the
        // converted volume map, in that order.
        return new LvmProviderTransferModel(
                lvmProviderAnnotated.isEnabled(),
                lvmProviderAnnotated.getDefaultSnapshotSizePercent(),
                lvmProviderAnnotated.getSnapshotMountRoot(),
                lvmProviderVolumeMapAnnotatedToNormal(
                        lvmProviderAnnotated.getVolumeConfig()
                )
        );
    }

    static Map<String, Jfs2ProviderTransferModel.VolumeTransferModel> jfs2ProviderVolumeMapAnnotatedToNormal(
            Map<String, Jfs2ProviderAnnotatedTransferModel.VolumeAnnotatedTransferModel> volumeConfig
    ) {
        // Same entry-by-entry rebuild as the LVM map helper, keeping the keys.
        return volumeConfig.entrySet()
                .stream()
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                VolsnapConversionUtils::jfs2ProviderVolumeAnnotatedToNormal
                        )
                );
    }

    static Jfs2ProviderTransferModel.VolumeTransferModel jfs2ProviderVolumeAnnotatedToNormal(
            Map.Entry<String, Jfs2ProviderAnnotatedTransferModel.VolumeAnnotatedTransferModel> entry
    ) {
        // Copies snapshot type, external snapshot size percent and external snapshot volume for
        // one volume; the key is ignored.
        return new Jfs2ProviderTransferModel.VolumeTransferModel(
                entry.getValue().getSnapshotType(),
                entry.getValue().getExternalSnapshotSizePercent(),
                entry.getValue().getExternalSnapshotVolume()
        );
    }

    static Jfs2ProviderTransferModel jfs2ProviderAnnotatedToNormal(
            Jfs2ProviderAnnotatedTransferModel jfs2ProviderAnnotated
    ) {
        // Same shape as the LVM conversion, with the JFS2 default snapshot type and default
        // external size percent passed before the mount root.
        return new Jfs2ProviderTransferModel(
                jfs2ProviderAnnotated.isEnabled(),
                jfs2ProviderAnnotated.getDefaultSnapshotType(),
                jfs2ProviderAnnotated.getDefaultExternalSnapshotSizePercent(),
                jfs2ProviderAnnotated.getSnapshotMountRoot(),
                jfs2ProviderVolumeMapAnnotatedToNormal(
                        jfs2ProviderAnnotated.getVolumeConfig()
                )
        );
    }
}
