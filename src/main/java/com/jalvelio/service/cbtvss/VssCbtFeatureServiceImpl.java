/*
 * Windows implementation of the feature, merging a stored settings model with profile overrides.
 * getModel loads the stored model or the default, then replaces enabled and fileSizeThreshold with
 * any valid profiled values. setModel writes only fields the profile does not override, so stored
 * values stay in place for overridden fields. Metadata export serializes the merged model under
 * MODEL_NAME. Invalid profiled values are logged and treated as absent.
 */
package com.jalvelio.service.cbtvss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.SettingsMapper;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.cbt.VssCbtSettingsModel;
import com.jalvelio.service.features.ConfigurableFeature;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(WindowsCondition.class)
public class VssCbtFeatureServiceImpl implements VssCbtFeatureService, ConfigurableFeature {

    private static final Logger log = LoggerFactory.getLogger(VssCbtFeatureServiceImpl.class);

    private final CbtVssIOService ioService;
    private final TreePathFactory treePathFactory;
    private final MetaDataUtils metaDataUtils;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final ProfileSettingsFactory profileSettingsFactory;
    private final StringResource strRes;

    @Autowired
    public VssCbtFeatureServiceImpl(CbtVssIOService ioService,
                                    TreePathFactory treePathFactory,
                                    MetaDataUtils metaDataUtils,
                                    VolumeShadowCopyService volumeShadowCopyService,
                                    ProfileSettingsFactory profileSettingsFactory,
                                    StringResource strRes) {
        this.ioService = ioService;
        this.treePathFactory = treePathFactory;
        this.metaDataUtils = metaDataUtils;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.profileSettingsFactory = profileSettingsFactory;
        this.strRes = strRes;
    }

    @Override
    public boolean isSupported() {
        // Support depends only on the shadow copy service; settings do not affect it.
        return volumeShadowCopyService.isSupported();
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        // Answers from the merged model, so a profiled cbt.enabled wins over the stored flag.
        return this.getModel().isEnabled();
    }

    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        // Exports the merged model, profile overrides included, as one item; if serialization
        // yields nothing, the list is empty.
        return ioService.toBytes(getModel())
                .map(bytes -> Collections.singletonList(new MetaDataItem(
                        treePathFactory.create(MODEL_NAME),
                        bytes)))
                .orElse(Collections.emptyList());
    }

    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // Uses the same MODEL_NAME path that metaData exports under.
        metaDataUtils.restoreMeta(metaData, treePathFactory.create(MODEL_NAME));
    }

    @Override
    public VssCbtSettingsModel getModel() {
        VssCbtSettingsModel localModel = ioService.getModel().orElseGet(VssCbtSettingsModel::defaultModel);
        VssCbtSettingsModel.Builder builder = new VssCbtSettingsModel.Builder(localModel);
        Map<String, String> profiledSettings = profileSettingsFactory.get();
        // Overrides apply only to the returned copy; nothing is written back here.
        getProfiledCbtEnabled(profiledSettings).ifPresent(builder::enabled);
        getProfiledFileSizeThreshold(profiledSettings).ifPresent(builder::fileSizeThreshold);
        return builder.build();
    }

    @Override
    public void setModel(VssCbtSettingsModel model) throws IOException {
        // Starts from the stored model, not the merged one, so profiled overrides are never
        // persisted.
        VssCbtSettingsModel localModel = ioService.getModel().orElseGet(VssCbtSettingsModel::defaultModel);
        VssCbtSettingsModel.Builder builder = new VssCbtSettingsModel.Builder(localModel);
        Map<String, String> profiledSettings = profileSettingsFactory.get();
        // A profiled field keeps its stored value and the caller's value is dropped; with
        // cbt.enabled profiled as false, calling setModel with enabled true leaves the stored flag
        // unchanged.
        if (!getProfiledCbtEnabled(profiledSettings).isPresent())
            builder.enabled(model.isEnabled());
        if (!getProfiledFileSizeThreshold(profiledSettings).isPresent())
            builder.fileSizeThreshold(model.getFileSizeThreshold());
        ioService.setModel(builder.build());
    }

    private Optional<Boolean> getProfiledCbtEnabled(Map<String, String> profiledSettings) {
        Optional<String> profiledValue = SettingsMapper.getSetting(profiledSettings, "cbt.enabled");
        if (profiledValue.isPresent()) {
            // Case-insensitive, so TRUE and False are accepted; any other text, such as yes, falls
            // through to the warning and is treated as absent.
            switch (profiledValue.get().toLowerCase()) {
                case "true": return Optional.of(true);
                case "false": return Optional.of(false);
                default: log.warn(strRes.format("ignoring.invalid.profiled.value.0.for.1", profiledValue.get(), "cbt.enabled"));
            }
        }
        return Optional.empty();
    }

    private Optional<Long> getProfiledFileSizeThreshold(Map<String, String> profiledSettings) {
        Optional<String> profiledValue = SettingsMapper.getSetting(profiledSettings, "cbt.file_size_threshold");
        if (profiledValue.isPresent()) {
            // For example, 5 becomes 5 * 1048576 = 5242880. NumberFormatException is an
            // IllegalArgumentException, so text that is not an int is warned about and treated as
            // absent.
            try {
                // size is provided in MB so we need to convert to bytes
                return Optional.of(Integer.parseInt(profiledValue.get()) * 1048576L);
            } catch (IllegalArgumentException ignored) {
                log.warn(strRes.format("ignoring.invalid.profiled.value.0.for.1", profiledValue.get(), "cbt.file_size_threshold"));
            }
        }
        return Optional.empty();
    }

    @Override
    public void reset() {
        try {
            // Writing the default still respects profile overrides, because setModel skips
            // profiled fields.
            setModel(VssCbtSettingsModel.defaultModel());
        } catch (IOException e) {
            // A failed save is logged, not thrown, so reset never passes the IOException to its
            // caller.
            log.error(strRes.format("could.not.save.0.1", VssCbtSettingsModel.class.getSimpleName(), e.getMessage()), e);
        }
    }
}
