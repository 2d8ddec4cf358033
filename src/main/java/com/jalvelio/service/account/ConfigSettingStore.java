/*
 * Keeps the machine's settings as two in-memory maps loaded once at construction: the user file's
 * entries and the profile file's entries. Reads look at the profile first, so a key present there
 * hides the user value and is reported as profiled, while the MapSettingStore base is given the
 * user map for its own reads and writes. commit writes the user map to its file; update replaces
 * the profile map and writes the profile file at once. Both go through write, which stores to a
 * temporary sibling and then moves it over the target. Every public method that touches the maps
 * is synchronized on this store.
 */
package com.jalvelio.service.account;

import com.jalvelio.common.file.FileService;
import com.jalvelio.service.SettingStoreProvider;
import com.jalvelio.service.locations.ProfiledUserSettingsLocation;
import com.jalvelio.service.locations.UserSettingsLocation;
import com.jalvelio.service.properties.PropertyStoreMapper;
import com.jalvelio.settings.MapSettingStore;
import com.jalvelio.settings.Setting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.SettingStoreCommitService;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The machine's settings: the user settings file (a5backup.properties) under the config directory,
 * overlaid by the profile file (a5profile.properties) that the account server hands down. A key in
 * the profile wins over the user file and counts as profiled. Changes stay in memory until
 * commit() writes the user file.
 */
@Component
public class ConfigSettingStore extends MapSettingStore
        implements SettingStoreProvider, SettingStoreCommitService, AccountSettingsManager.ProfileStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigSettingStore.class);

    private final FileService fileService;
    private final Path userFile;
    private final Path profileFile;
    /**
     * The same map object is handed to MapSettingStore, so the changes the base class makes to it
     * are the entries commit later writes.
     */
    private final Map<String, String> user;
    /**
     * Profile entries as text; replaced as a whole by update and never written by commit.
     */
    private final Map<String, String> profile;

    @Autowired
    public ConfigSettingStore(FileService fileService, PropertyStoreMapper propertyStoreMapper,
            UserSettingsLocation userSettingsLocation, ProfiledUserSettingsLocation profiledUserSettingsLocation) {
        // A single TreeMap is created here so the private constructor can hand the same instance
        // to the superclass and to the user field; the TreeMap keeps keys sorted.
        this(fileService, propertyStoreMapper, userSettingsLocation.getPath(), profiledUserSettingsLocation.getPath(),
                new TreeMap<>());
    }

    private ConfigSettingStore(FileService fileService, PropertyStoreMapper propertyStoreMapper, Path userFile,
            Path profileFile, Map<String, String> user) {
        super(user);
        this.fileService = fileService;
        this.userFile = userFile;
        this.profileFile = profileFile;
        this.user = user;
        this.profile = new TreeMap<>();
        // Loading runs inside the constructor: a missing file yields an empty map, and any other
        // read error fails the bean's creation with UncheckedIOException.
        this.user.putAll(load(fileService, propertyStoreMapper, userFile));
        this.profile.putAll(load(fileService, propertyStoreMapper, profileFile));
        LOGGER.info("Loaded {} settings from {} and {} profiled settings from {}", user.size(), userFile,
                profile.size(), profileFile);
    }

    /**
     * Reads and parses one properties file into a sorted map; NoSuchFileException means the file
     * is simply not there yet and gives an empty map, while other IO errors are rethrown unchecked
     * with the file's path.
     */
    private static Map<String, String> load(FileService fileService, PropertyStoreMapper mapper, Path file) {
        try {
            Properties properties = mapper.loadFromBytes(fileService.readAllBytes(file));
            Map<String, String> values = new TreeMap<>();
            // stringPropertyNames lists only entries whose key and value are both Strings, so only
            // those entries reach the map.
            properties.stringPropertyNames().forEach(name -> values.put(name, properties.getProperty(name)));
            return values;
        }
        catch (NoSuchFileException ex) {
            return new TreeMap<>();
        }
        catch (IOException ex) {
            throw new UncheckedIOException("Cannot read settings from " + file, ex);
        }
    }

    @Override
    public SettingStore getSettingStore() {
        return this;
    }

    @Override
    protected synchronized boolean isProfiled(Setting setting) {
        Preconditions.checkNotNull(setting, "setting");
        // A setting counts as profiled when its key is present in the profile map, whatever its
        // value.
        return profile.containsKey(setting.getKey());
    }

    @Override
    public synchronized Object getValue(Setting setting) {
        Preconditions.checkNotNull(setting, "setting");
        // The map chosen decides the source: for example, a key present in both files yields the
        // profile's text, and a key only in the user file yields the user's.
        return getValue(profile.containsKey(setting.getKey()) ? profile : user, setting);
    }

    @Override
    public synchronized void setValue(Setting setting, Object value) {
        // Overridden only to take this store's lock, so writes do not interleave with the
        // synchronized readers above.
        super.setValue(setting, value);
    }

    @Override
    public synchronized void reset(Setting setting) {
        // Same as setValue: only adds synchronization around the base class's reset.
        super.reset(setting);
    }

    /**
     * @return every value in effect as text: the user file's entries with the profile's on top
     */
    public synchronized Map<String, String> getValues() {
        // Copy, then overlay, so the profile wins on a shared key; ImmutableMap.copyOf hands
        // callers a snapshot that later writes to the store do not change.
        Map<String, String> values = new TreeMap<>(user);
        values.putAll(profile);
        return ImmutableMap.copyOf(values);
    }

    /**
     * @return the entries of the profile file
     */
    public synchronized Map<String, String> getProfileValues() {
        // An immutable snapshot of the profile map, taken under this store's lock.
        return ImmutableMap.copyOf(profile);
    }

    /**
     * Writes the user settings file.
     */
    @Override
    public synchronized void commit() {
        // Only the user map is written here; the profile file is written by update as soon as it
        // changes.
        write(userFile, user, "Backup client settings");
    }

    /**
     * Replaces the profile with the values the account server sent and writes the profile file.
     */
    @Override
    public synchronized void update(Map<String, Object> values) {
        Preconditions.checkNotNull(values, "values");
        // Clearing first drops keys the server no longer sends; null values are skipped, so a key
        // sent with null also ends up unprofiled and its user value shows again.
        profile.clear();
        values.forEach((key, value) -> {
            if (value != null) {
                profile.put(key, String.valueOf(value));
            }
        });
        // The profile file is written at once rather than waiting for commit.
        write(profileFile, profile, "Backup account profile");
    }

    /**
     * Writes next to the target first and moves it into place, so a crash never leaves half a
     * file.
     */
    private void write(Path file, Map<String, String> values, String comment) {
        Properties properties = new Properties();
        properties.putAll(values);
        // For example, a target named settings.properties is first written as
        // settings.properties.tmp in the same directory, so the move stays within one file system.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the writer flushes the encoded UTF-8 text into the byte stream before
            // toByteArray reads it.
            try (Writer writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8)) {
                properties.store(writer, comment);
            }
            // CREATE with TRUNCATE_EXISTING overwrites any temporary file a previous attempt left
            // behind.
            fileService.write(temporary, bytes.toByteArray(), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            // ATOMIC_MOVE with REPLACE_EXISTING swaps the finished temporary file in for the
            // target in one step, so readers see either the old file or the new one.
            fileService.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException ex) {
            // Any failure to write or move becomes UncheckedIOException naming the target file, so
            // callers of commit and update need no checked exception.
            throw new UncheckedIOException("Cannot write settings to " + file, ex);
        }
    }
}
