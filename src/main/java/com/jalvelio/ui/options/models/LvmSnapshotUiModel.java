/*
 * Wraps the LVM snapshot provider's annotated transfer model as an editable model for the LVM
 * snapshot page, with an enabled flag and a snapshot size percent. Starting values come from the
 * provider model through its annotations. The getters combine the edited fields with those
 * annotations again. Setters are offered only when the matching annotation is not profiled. The
 * shared volume-snapshot data gates the overall enabled state and the enabled profiling.
 * toTransferModel rebuilds a plain provider model from the edited fields plus the provider's mount
 * root and volume map.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.volsnap.Providers;
import com.jalvelio.dto.volsnaps.lvm.LvmProviderAnnotatedTransferModel;
import com.jalvelio.dto.volsnaps.lvm.LvmProviderTransferModel;
import com.jalvelio.ui.options.pages.advanced.LvmSnapshotUi;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Serves as its own writer, so values set through getWriter change this object directly;
 * construction goes only through the builder.
 */
class LvmSnapshotUiModel
        implements LvmSnapshotUi.LvmModel, LvmSnapshotUi.LvmModel.ModelWriter, VolsnapUiConfiguration.UiModel {
    /**
     * Shared volume-level data, read by isEnabled and isEnabledProfiled on each call.
     */
    UiModelVolumeSnapshotData volumeSnapshots;
    /**
     * May be null when the builder got no provider; each accessor handles that case separately.
     */
    private final LvmProviderAnnotatedTransferModel lvmProviderRxTransferModel;
    private boolean enabled;
    private int sizePercent;

    private LvmSnapshotUiModel(
            UiModelVolumeSnapshotData volumeSnapshots,
            LvmProviderAnnotatedTransferModel lvmProviderRxTransferModel) {
        this.volumeSnapshots = volumeSnapshots;
        this.lvmProviderRxTransferModel = lvmProviderRxTransferModel;
        // Starts false when there is no provider model.
        this.enabled =
                this.lvmProviderRxTransferModel != null
                        && VolsnapUiModelUtils.initFromAnnotated(
                                lvmProviderRxTransferModel.getEnabledAnnotation(),
                                lvmProviderRxTransferModel.isEnabled());
        // Without a provider the size starts at 0; with one, the default percent and its
        // annotation give the starting value, converted to int.
        this.sizePercent =
                this.lvmProviderRxTransferModel == null
                        ? 0
                        : (int)
                                VolsnapUiModelUtils.initFromAnnotated(
                                        lvmProviderRxTransferModel
                                                .getDefaultSnapshotSizePercentAnnotation(),
                                        lvmProviderRxTransferModel.getDefaultSnapshotSizePercent());
    }

    @Override
    public Optional<Consumer<Boolean>> enabledSetter() {
        // The check runs when the setter is requested, so it decides whether a Consumer is handed
        // out at all, not each later write.
        return isEnabledReadOnly()
                ? Optional.empty()
                : Optional.of(enabled -> this.enabled = enabled);
    }

    @Override
    public Optional<IntConsumer> sizeSetter() {
        // Empty when no provider model exists or the size annotation is profiled, because
        // isSizePercentReadOnly covers both.
        return isSizePercentReadOnly()
                ? Optional.empty()
                : Optional.of(sizePercent -> this.sizePercent = sizePercent);
    }

    /**
     * Writes the raw enabled and size fields, without the volume-level gate or the annotation
     * lookup. It reads the mount root and volume config from the provider model, so a provider
     * must have been supplied.
     */
    LvmProviderTransferModel toTransferModel() {
        return new LvmProviderTransferModel(
                enabled,
                sizePercent,
                lvmProviderRxTransferModel.getSnapshotMountRoot(),
                VolsnapConversionUtils.lvmProviderVolumeMapAnnotatedToNormal(lvmProviderRxTransferModel.getVolumeConfig()));
    }

    @Override
    public boolean isEnabledByUi() {
        // Raw field value; isEnabled may be false while this is true when the volume level is
        // disabled.
        return enabled;
    }

    @Override
    public String getProviderName() {
        return Providers.LVM.getProviderName();
    }

    /**
     * Accumulates the optional provider model; the volume-snapshot data is bound when the builder
     * is made.
     */
    public static class Builder {

        private final UiModelVolumeSnapshotData volumeSnapshots;
        private LvmProviderAnnotatedTransferModel providerModel = null;

        Builder(UiModelVolumeSnapshotData volumeSnapshots) {
            this.volumeSnapshots = volumeSnapshots;
        }

        /**
         * Optional; a later call overwrites the earlier model.
         */
        Builder withProvider(LvmProviderAnnotatedTransferModel providerModel) {
            this.providerModel = providerModel;
            return this;
        }

        LvmSnapshotUiModel build() {
            return new LvmSnapshotUiModel(volumeSnapshots, providerModel);
        }
    }

    public static Builder builder(UiModelVolumeSnapshotData volumeSnapshots) {
        return new Builder(volumeSnapshots);
    }

    /**
     * Without a provider model the constructor's fallback is used. Also needs snapshots enabled at
     * the volume-snapshot level, so it can differ from isEnabledByUi.
     */
    @Override
    public boolean isEnabled() {
        // With the volume level enabled and no provider, this returns the field, which starts
        // false; with a provider, the field goes through getValueHelper along with the enabled
        // annotation.
        return volumeSnapshots.areEnabled()
                && (lvmProviderRxTransferModel == null
                        ? this.enabled
                        : VolsnapUiModelUtils.getValueHelper(lvmProviderRxTransferModel.getEnabledAnnotation(), this.enabled));
    }

    @Override
    public int getSizePercent() {
        // Worked case: with no provider, this returns the field, which starts at 0 and cannot be
        // changed because sizeSetter is then empty.
        return lvmProviderRxTransferModel == null
                ? sizePercent
                : VolsnapUiModelUtils.getValueHelper(
                        lvmProviderRxTransferModel.getDefaultSnapshotSizePercentAnnotation(), sizePercent);
    }

    @Override
    public boolean isEnabledReadOnly() {
        // Read-only both with no provider and with a profiled enabled annotation.
        return lvmProviderRxTransferModel == null
                || VolsnapUiModelUtils.isProfiled(
                        lvmProviderRxTransferModel.getEnabledAnnotation());
    }

    @Override
    public boolean isEnabledProfiled() {
        // Volume-level profiling alone is enough to make this true, with or without a provider
        // model.
        return volumeSnapshots.areProfiled()
                || lvmProviderRxTransferModel != null
                        && VolsnapUiModelUtils.isProfiled(
                                lvmProviderRxTransferModel.getEnabledAnnotation());
    }

    @Override
    public boolean isSizePercentReadOnly() {
        return lvmProviderRxTransferModel == null
                || VolsnapUiModelUtils.isProfiled(
                        lvmProviderRxTransferModel.getDefaultSnapshotSizePercentAnnotation());
    }

    @Override
    public boolean isSizePercentProfiled() {
        // Unlike isEnabledProfiled, this ignores the volume level and is always false without a
        // provider model.
        return lvmProviderRxTransferModel != null
                && VolsnapUiModelUtils.isProfiled(
                        lvmProviderRxTransferModel.getDefaultSnapshotSizePercentAnnotation());
    }

    @Override
    public LvmSnapshotUi.LvmModel.ModelWriter getWriter() {
        // Returning this means writes are seen by the getters and by toTransferModel at once.
        return this;
    }
}
