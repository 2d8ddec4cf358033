/*
 * Adapts the JFS2 snapshot provider's annotated transfer model into an editable UI model that the
 * JFS2 snapshot page reads and writes, and later turns the edits back into a plain transfer model.
 * The constructor takes its starting values from the provider model, and the getters pass the
 * edited fields back through the provider's annotations. Whether the enabled flag and the snapshot
 * type are read-only depends on the provider's annotations. The shared volume-snapshot data
 * decides the overall enabled state. A missing provider model is allowed, and every accessor
 * branches on it.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.volsnap.Providers;
import com.jalvelio.dto.volsnaps.jfs2.Jfs2ProviderAnnotatedTransferModel;
import com.jalvelio.dto.volsnaps.jfs2.Jfs2ProviderTransferModel;
import com.jalvelio.dto.volsnaps.jfs2.Jfs2SnapshotType;
import com.jalvelio.ui.options.pages.advanced.Jfs2SnapshotUi;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Acts as both the page model and its writer, so edits made through getWriter land directly in
 * this object's fields; instances come only from the builder because the constructor is private.
 */
class Jfs2SnapshotUiModel
        implements Jfs2SnapshotUi.Jfs2Model, Jfs2SnapshotUi.Jfs2Model.ModelWriter, VolsnapUiConfiguration.UiModel {

    /**
     * Volume-snapshot-level state shared with other provider models; isEnabled and
     * isEnabledProfiled consult it on every call.
     */
    private UiModelVolumeSnapshotData volumeSnapshots;
    /**
     * Null when the builder's withProvider was never called; every getter, flag and the
     * constructor check for that case.
     */
    private final Jfs2ProviderAnnotatedTransferModel jfs2ProviderRxTransferModel;
    /**
     * Holds the UI's current choice, which the setter changes and toTransferModel writes out
     * unfiltered.
     */
    private boolean enabled;
    private Jfs2SnapshotType snapshotType;

    private Jfs2SnapshotUiModel(
            UiModelVolumeSnapshotData volumeSnapshots,
            Jfs2ProviderAnnotatedTransferModel jfs2ProviderRxTransferModel) {
        this.volumeSnapshots = volumeSnapshots;
        this.jfs2ProviderRxTransferModel = jfs2ProviderRxTransferModel;
        // Without a provider model this starts false, so isEnabled also returns false until the
        // flag is set, and the setter is never offered in that case.
        this.enabled =
                this.jfs2ProviderRxTransferModel != null
                        && VolsnapUiModelUtils.initFromAnnotated(
                                jfs2ProviderRxTransferModel.getEnabledAnnotation(),
                                jfs2ProviderRxTransferModel.isEnabled());
        // INTERNAL is the fallback type when no provider model exists; with one, the default type
        // and its annotation both feed the initial value.
        this.snapshotType =
                this.jfs2ProviderRxTransferModel == null
                        ? Jfs2SnapshotType.INTERNAL
                        : VolsnapUiModelUtils.initFromAnnotated(
                                jfs2ProviderRxTransferModel.getDefaultSnapshotTypeAnnotation(),
                                jfs2ProviderRxTransferModel.getDefaultSnapshotType());
    }

    @Override
    public Optional<Consumer<Boolean>> enabledSetter() {
        // Read-only status is checked when the setter is requested, not when it is used, so a
        // Consumer obtained earlier keeps writing the field.
        return isEnabledReadOnly()
                ? Optional.empty()
                : Optional.of(enabled -> this.enabled = enabled);
    }

    @Override
    public Optional<Consumer<Jfs2SnapshotType>> snapshotTypeSetter() {
        // Empty whenever isSnapshotTypeReadOnly is true, which includes every case with no
        // provider model.
        return isSnapshotTypeReadOnly()
                ? Optional.empty()
                : Optional.of(snapshotType -> this.snapshotType = snapshotType);
    }

    /**
     * Takes enabled and snapshotType straight from the fields, without the annotation lookup or
     * the volume-level gate used by the getters. The size percent, mount root and converted volume
     * map are copied from the provider model, so this needs a provider model to have been
     * supplied.
     */
    public Jfs2ProviderTransferModel toTransferModel() {
        return new Jfs2ProviderTransferModel(
                enabled,
                snapshotType,
                jfs2ProviderRxTransferModel.getDefaultExternalSnapshotSizePercent(),
                jfs2ProviderRxTransferModel.getSnapshotMountRoot(),
                VolsnapConversionUtils.jfs2ProviderVolumeMapAnnotatedToNormal(
                        jfs2ProviderRxTransferModel.getVolumeConfig()));
    }

    /**
     * Returns the raw field, unlike isEnabled, which also needs the volume level enabled and
     * applies the annotation.
     */
    @Override
    public boolean isEnabledByUi() {
        return enabled;
    }

    @Override
    public String getProviderName() {
        return Providers.JFS2.getProviderName();
    }

    /**
     * Collects the optional provider model before construction; the volume-snapshot data is fixed
     * when the builder is created.
     */
    public static class Builder {

        private final UiModelVolumeSnapshotData volumeSnapshots;
        private Jfs2ProviderAnnotatedTransferModel providerModel = null;

        Builder(UiModelVolumeSnapshotData volumeSnapshots) {
            this.volumeSnapshots = volumeSnapshots;
        }

        /**
         * Optional step; calling it again replaces the earlier model, and passing null gives the
         * same result as never calling it.
         */
        Builder withProvider(Jfs2ProviderAnnotatedTransferModel providerModel) {
            this.providerModel = providerModel;
            return this;
        }

        Jfs2SnapshotUiModel build() {
            return new Jfs2SnapshotUiModel(volumeSnapshots, providerModel);
        }
    }

    public static Builder builder(UiModelVolumeSnapshotData volumeSnapshots) {
        return new Builder(volumeSnapshots);
    }

    /**
     * Without a provider model the constructor's fallback is used. Snapshots must be on at the
     * volume-snapshot level as well, so this can be false while isEnabledByUi is true.
     */
    @Override
    public boolean isEnabled() {
        // Worked case: with the volume level disabled this is false whatever the field holds; with
        // it enabled and no provider, it returns the field, which starts false.
        return volumeSnapshots.areEnabled()
                && (jfs2ProviderRxTransferModel == null
                        ? this.enabled
                        : VolsnapUiModelUtils.getValueHelper(
                                jfs2ProviderRxTransferModel.getEnabledAnnotation(), this.enabled));
    }

    @Override
    public Jfs2SnapshotType getSnapshotType() {
        // With a provider, the stored type goes through getValueHelper together with the
        // default-type annotation; without one, the field is returned as is.
        return jfs2ProviderRxTransferModel == null
                ? snapshotType
                : VolsnapUiModelUtils.getValueHelper(
                        jfs2ProviderRxTransferModel.getDefaultSnapshotTypeAnnotation(), snapshotType);
    }

    @Override
    public boolean isEnabledReadOnly() {
        // True both when no provider model exists and when the enabled annotation is profiled; in
        // either case enabledSetter returns empty.
        return jfs2ProviderRxTransferModel == null
                || VolsnapUiModelUtils.isProfiled(
                        jfs2ProviderRxTransferModel.getEnabledAnnotation());
    }

    @Override
    public boolean isEnabledProfiled() {
        // Unlike isSnapshotTypeProfiled, this is also true when the volume level is profiled, even
        // with no provider model.
        return volumeSnapshots.areProfiled()
                || jfs2ProviderRxTransferModel != null
                        && VolsnapUiModelUtils.isProfiled(
                                jfs2ProviderRxTransferModel.getEnabledAnnotation());
    }

    @Override
    public boolean isSnapshotTypeReadOnly() {
        return jfs2ProviderRxTransferModel == null
                || VolsnapUiModelUtils.isProfiled(
                        jfs2ProviderRxTransferModel.getDefaultSnapshotTypeAnnotation());
    }

    @Override
    public boolean isSnapshotTypeProfiled() {
        return jfs2ProviderRxTransferModel != null
                && VolsnapUiModelUtils.isProfiled(
                        jfs2ProviderRxTransferModel.getDefaultSnapshotTypeAnnotation());
    }

    @Override
    public Jfs2SnapshotUi.Jfs2Model.ModelWriter getWriter() {
        // Returns this object, so any value written through the writer is seen at once by the
        // getters and by toTransferModel.
        return this;
    }
}
