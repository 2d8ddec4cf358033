package com.jalvelio.vss;

/**
 * Function that is capable to return appropriate {@link VssVolumeProvider} for specified
 * {@link VssProviderModel}.
 * */
public interface VssVolumeProviderSupplier {

    /**
     * Supplier that ignores the model and always yields the disabled volume provider.
     */
    VssVolumeProviderSupplier DISABLED = vssProviderModel -> VssVolumeProvider.DISABLED;

    /**
     * Create instance of {@link VssVolumeProvider} using information provided in model.
     * The returned {@link VssVolumeProvider} implementation should rely that model would
     * not change anymore and directly uses model getters to fill internal attributes.
     * @param vssProviderModel information to configure volume providers.
     * @return instance of {@link VssVolumeProvider} which will be used for the specified model.
     **/
    VssVolumeProvider create(VssProviderModel vssProviderModel);

}
