/*
 * User exclusions are kept as a JSON model under the configuration path and are read and written
 * through ExclusionsIOService. Profile exclusions come from two profile settings: a
 * comma-separated pattern list and a date string. setModel converts the transfer model into the
 * stored model, and getUserExclusions falls back to an all-disabled default when nothing loads.
 * reset, isEnabled and the metadata methods fulfil the feature and metadata contracts, with the
 * metadata carrying the stored model's bytes under the model file name.
 */
package com.jalvelio.service.exclusion;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.exclusions.UserExclusionsModel;
import com.jalvelio.dto.exclusions.UserExclusionsTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.service.features.ConfigurableFeature;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Strings;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Exposes user and profile exclusions as a configurable feature, applies them to the backup's
 * selection and stores the exclusions model as backup metadata.
 */
@Component
public class ExclusionsFeatureService implements ConfigurableFeature, MetaDataService {

  /**
   * Profile setting holding a yyyy-MM-dd date; files last changed on or before it are excluded.
   */
  private static final String PROFILED_EXCLUDE_DATE_PROPERTY = "excludedate";
  /**
   * Profile setting holding comma-separated exclusion patterns.
   */
  private static final String PROFILED_EXCLUDE_PROPERTY = "exclusions";

  private final ExclusionsIOService exclusionsIOService;
  private final ProfileSettingsFactory profileSettingsFactory;
  private final TreePathFactory treePathFactory;
  private final MetaDataUtils metaDataUtils;
  /**
   * Resolved once at construction; ExclusionsIOService places the model file beneath this path.
   */
  private final Path configPath;

  @Autowired
  public ExclusionsFeatureService(
      ProfileSettingsFactory profileSettingsFactory,
      TreePathFactory treePathFactory,
      MetaDataUtils metaDataUtils,
      ConfigPath configPath,
      ExclusionsIOService exclusionsIOService) {
    this.exclusionsIOService = exclusionsIOService;
    this.profileSettingsFactory = profileSettingsFactory;
    this.treePathFactory = treePathFactory;
    this.metaDataUtils = metaDataUtils;
    this.configPath = configPath.get();
  }

  public void setModel(UserExclusionsTransferModel model) throws IOException {
    // An absent date in the transfer model is stored as null.
    UserExclusionsModel userModel = new UserExclusionsModel(
        model.isFileExclusionsEnabled(),
        model.getFileExclusions(),
        model.isFolderExclusionsEnabled(),
        model.getFolderExclusions(),
        model.isFileExclusionsBeforeDateEnabled(),
        model.getExcludeFilesBeforeDate().orElse(null));
    // Replaces any existing model file; an IOException propagates to the caller.
    exclusionsIOService.setModel(userModel, configPath);
  }

  public UserExclusionsModel getUserExclusions() {
    // Loading may convert and save a legacy model when no file exists; if nothing loads, a default
    // with every exclusion disabled is returned but not saved.
    return exclusionsIOService.getModel(configPath).orElseGet(this::createDefault);
  }

  public List<String> getProfiledExclusions() {
    String profiledExclusions = profileSettingsFactory.get().get(PROFILED_EXCLUDE_PROPERTY);
    // A null setting becomes an empty string, and empty pieces are dropped, so "*.tmp,,cache"
    // gives [*.tmp, cache] and an unset setting gives an empty list.
    return Stream.of(Strings.nullToEmpty(profiledExclusions).split(",")).filter(s -> !Strings.isNullOrEmpty(s)).collect(
        Collectors.toList());
  }

  public Optional<Instant> getProfiledFileExclusionBeforeDate(){
    final String profiledDate = profileSettingsFactory.get().get(PROFILED_EXCLUDE_DATE_PROPERTY);
    // Empty when the setting is unset or empty; a value not in yyyy-MM-dd form throws when parsed.
    return ExclusionsUtils.loadOptionalDateFromProperties(profiledDate);
  }

  /**
   * Adds the exclusions to a backup's selection as global rules: the user's to the User layer, the
   * profile's to the Profile layer. File patterns exclude items, folder names exclude folders, a
   * profiled entry (a file or a folder) both, and a date the items last changed on or before it.
   */
  public void applyTo(LayeredSelectionModelEditor editor, boolean caseSensitive) {
    UserExclusionsModel user = getUserExclusions();
    StandardSelectionEditor userLayer = editor.getLayerEditor(Authority.User);
    // An exclusion needs both its enabled flag and a non-empty list; an enabled but empty list
    // adds no filter.
    if (user.isFileExclusionsEnabled() && !user.getFileExclusions().isEmpty()) {
      userLayer.excludeGlobalItem(new ItemNameFilter(pattern(user.getFileExclusions(), caseSensitive)));
    }
    if (user.isFolderExclusionsEnabled() && !user.getFolderExclusions().isEmpty()) {
      userLayer.excludeGlobalNode(new NodeNameFilter(pattern(user.getFolderExclusions(), caseSensitive)));
    }
    // If the flag is on but no date is stored, no time filter is added.
    if (user.isFileExclusionsBeforeDateEnabled()) {
      user.getExcludeFilesBeforeDate()
          .ifPresent(date -> userLayer.excludeGlobalItem(new ItemTimeFilter(date.toEpochMilli())));
    }

    StandardSelectionEditor profileLayer = editor.getLayerEditor(Authority.Profile);
    List<String> profiled = getProfiledExclusions();
    // An empty profile list leaves the Profile layer without name filters.
    if (!profiled.isEmpty()) {
      profileLayer.excludeGlobalItem(new ItemNameFilter(pattern(profiled, caseSensitive)));
      profileLayer.excludeGlobalNode(new NodeNameFilter(pattern(profiled, caseSensitive)));
    }
    // Unlike the user's date, the profile date has no enable flag; its presence alone adds the
    // filter.
    getProfiledFileExclusionBeforeDate()
        .ifPresent(date -> profileLayer.excludeGlobalItem(new ItemTimeFilter(date.toEpochMilli())));
  }

  private static WildcardPattern pattern(List<String> expressions, boolean caseSensitive) {
    // Each expression is trimmed, so " *.log" matches as "*.log", and all expressions are combined
    // into one pattern.
    return new WildcardPattern(expressions.stream().map(String::trim).toArray(String[]::new), caseSensitive);
  }

  @Override
  public void reset() {
    // Overwrites the stored user model with the all-disabled default; write failures are logged by
    // save rather than thrown.
    exclusionsIOService.save(createDefault(), configPath);
  }

  private UserExclusionsModel createDefault() {
    return new UserExclusionsModel(false, null, false, null, false, null);
  }

  @Override
  public boolean isSupported() {
    return true;
  }

  @Override
  public boolean isEnabled(SettingStore store) {
    UserExclusionsModel userExclusions = getUserExclusions();

    // Depends only on the stored user model's three flags, so a flag that is on with an empty list
    // still counts as enabled.
    return userExclusions.isFileExclusionsEnabled()
        || userExclusions.isFileExclusionsBeforeDateEnabled()
        || userExclusions.isFolderExclusionsEnabled();
  }

  @Override
  public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
    // Yields one item named by MODEL_NAME when a model can be loaded or converted, otherwise an
    // empty list.
    return exclusionsIOService
        .getBytes(configPath)
        .map(bytes -> Collections.singletonList(new MetaDataItem(treePathFactory.create(ExclusionsMetaInfo.MODEL_NAME), bytes)))
        .orElse(Collections.emptyList());
  }

  @Override
  public void restoreMetaData(Map<TreePath, byte[]> metaData) {
    // Restores under the same MODEL_NAME path that metaData writes.
    metaDataUtils.restoreMeta(metaData, treePathFactory.create(ExclusionsMetaInfo.MODEL_NAME));
  }
}
