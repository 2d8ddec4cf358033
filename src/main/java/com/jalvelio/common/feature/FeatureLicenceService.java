package com.jalvelio.common.feature;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.service.account.AccountSettingsManager;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tells whether the attached account holds the licence of a feature. Licences are given per feature
 * id, so a feature is licensed when the account's licence ids contain {@link IdentifiableFeature#getId()}.
 * The account is read on every call, so a licence granted or withdrawn on the server counts as soon as
 * the account settings are refreshed.
 */
@Service
public class FeatureLicenceService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureLicenceService.class);

    private final AccountSettingsManager accountSettingsManager;

    @Autowired
    public FeatureLicenceService(final AccountSettingsManager accountSettingsManager) {
        this.accountSettingsManager = accountSettingsManager;
    }

    /**
     * @param feature The feature to check.
     * @return Whether the attached account is licensed for it; false with no account attached.
     */
    public boolean isLicensed(final IdentifiableFeature feature) {
        final AccountInfo accountInfo = accountSettingsManager.getAccountInfo();
        // No attached account and a missing licence set both count as unlicensed; neither throws.
        final Set<Integer> licences = accountInfo == null ? null : accountInfo.getAccountLicences();
        // The int id is boxed to Integer for the lookup in the set.
        final boolean licensed = licences != null && licences.contains(feature.getId());
        // Logged on every call, because the account is read again each time.
        LOGGER.debug("Feature {} ({}) licensed: {}", feature.getInternalName(), feature.getId(), licensed);
        return licensed;
    }

}
