/*
 * Binds the version-conversion chain to a provider: the converters a ConfigurableProvider returns
 * from getStoredModelConverters become the chain that StoredModelConverter walks. Provider
 * settings stored in an older model class can then be lifted to a newer one, such as
 * STORED_MODEL_CURRENT.
 */
package com.talrotro.volsnap.config.conversion;

import com.talrotro.volsnap.spi.ConfigurableProvider;
import com.talrotro.volsnap.spi.ProviderAnnotatedConfig;
import com.talrotro.volsnap.spi.ProviderConfig;
import com.talrotro.volsnap.spi.ProviderIntegratedConfig;
import com.talrotro.volsnap.spi.ProviderOptionalConfig;

public class ProviderStoredModelConverter<
        CONFIG extends ProviderConfig,
        CONFIG_OPTIONAL extends ProviderOptionalConfig,
        CONFIG_ANNOTATED extends ProviderAnnotatedConfig,
        CONFIG_INTEGRATED extends ProviderIntegratedConfig,
        STORED_MODEL,
        STORED_MODEL_CURRENT extends STORED_MODEL,
        DTO,
        DTO_ANNOTATED> extends StoredModelConverter<STORED_MODEL> {
    public ProviderStoredModelConverter(ConfigurableProvider<CONFIG, CONFIG_OPTIONAL, CONFIG_ANNOTATED, CONFIG_INTEGRATED, STORED_MODEL, STORED_MODEL_CURRENT, DTO, DTO_ANNOTATED> provider) {
        // Construction throws AssertionError if the provider's list holds a converter whose source
        // and target class match, or two converters from one source class.
        super(provider.getStoredModelConverters());
    }
}
