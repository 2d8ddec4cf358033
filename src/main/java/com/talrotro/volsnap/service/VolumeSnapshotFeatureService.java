package com.talrotro.volsnap.service;

import com.jalvelio.common.feature.IdentifiableFeature;

/**
 * The interface definition of the <b>volume snapshot</b> feature service.
 */
public interface VolumeSnapshotFeatureService extends IdentifiableFeature, VolumeSnapshotCleanupService {
}
