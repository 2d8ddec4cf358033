/*
 * Builds a SettingStore from the profile properties file, read either from a backup's metadata
 * (MetaInput) or from a directory through FileService. Both paths parse the bytes with
 * PropertyStoreMapper and keep only String key/value pairs. The result is wrapped in
 * ProfileSettingStore, which also remembers which keys came from the file. When the file is
 * absent, a plain empty MapSettingStore is returned instead.
 */
package com.jalvelio.service.profile;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.service.properties.PropertyStoreMapper;
import com.jalvelio.settings.MapSettingStore;
import com.jalvelio.settings.Setting;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProfileMetaLookup {
    private final TreePathFactory treePathFactory;
    private final PropertyStoreMapper propertyStoreMapper;

    @Autowired
    public ProfileMetaLookup(
        TreePathFactory treePathFactory,
        PropertyStoreMapper propertyStoreMapper
    ) {
        this.treePathFactory = treePathFactory;
        this.propertyStoreMapper = propertyStoreMapper;
    }

    /**
     * Checks listMeta before readMeta, so an absent entry yields Optional.empty; an IOException
     * from either call propagates.
     */
    private Optional<byte[]> readBytes(MetaInput backupMetaInput, TreePath path) throws IOException {
        if (backupMetaInput.listMeta().contains(path)) {
            return Optional.of(backupMetaInput.readMeta(path));
        }

        return Optional.empty();
    }

    public SettingStore getModel(MetaInput backupMetaInput) throws IOException {
        // The fixed profile file name is turned into a TreePath and matched against the metadata
        // listing.
        TreePath profilePath = treePathFactory.create(ProfileMetaInfo.MODEL_NAME);
        Optional<byte[]> bytes = readBytes(backupMetaInput, profilePath);

        if (bytes.isPresent()) {
            // A file that is present but empty still gives a ProfileSettingStore, just one with no
            // entries.
            Map<String, String> propertiesMap = propertiesToMap(propertyStoreMapper.loadFromBytes(bytes.get()));
            return new ProfileSettingStore(propertiesMap);
        } else {
            return new MapSettingStore();
        }
    }

    /**
     * As the metadata variant, a missing profile file gives an empty MapSettingStore.
     */
    public SettingStore getModel(Path path, FileService fileService) throws IOException {
        Path profileLocation = path.resolve(ProfileMetaInfo.MODEL_NAME);
        // Existence is checked first, so only a missing file maps to the empty store; read and
        // parse failures throw IOException.
        if (!fileService.exists(profileLocation)) {
            return new MapSettingStore();
        }
        byte[] bytes = fileService.readAllBytes(profileLocation);
        Map<String, String> propertiesMap = propertiesToMap(propertyStoreMapper.loadFromBytes(bytes));

        return new ProfileSettingStore(propertiesMap);
    }

    private Map<String, String> propertiesToMap(Properties properties) {
        Map<String, String> map = Maps.newHashMap();

        for (Map.Entry<Object, Object> entry: properties.entrySet()) {
            // Entries whose key or value is not a String are dropped rather than converted.
            if (entry.getKey() instanceof  String && entry.getValue() instanceof String) {
                map.put((String) entry.getKey(), (String) entry.getValue());
            }
        }

        return map;
    }

    /**
     * The same parsed map is passed to MapSettingStore and kept here, so isProfiled can answer
     * from the keys that were in the file.
     */
    private static class ProfileSettingStore extends MapSettingStore {
        private final Map<String, String> profile;

        ProfileSettingStore(Map<String, String> profile) {
            super(profile);
            this.profile = profile;
        }

        /**
         * A setting counts as profiled when its key appears in the file, whatever its value, so an
         * entry with an empty value still counts; a null setting fails in checkNotNull with a
         * NullPointerException.
         */
        protected boolean isProfiled(Setting setting) {
            Preconditions.checkNotNull(setting, "setting");
            return profile.containsKey(setting.getKey());
        }
    }
}
