/*
 * Defines index names and the field schemas of four indexes (files, volumes, system info and
 * features), exposed as static lists of DataStoreAgentIndexField. All lists are built once during
 * class initialization. The volume list is finished by a static block that appends two LONG fields
 * for each Authority constant. Some TEXT fields carry a lower-casing analyzer from
 * lowerCaseAnalyzer.
 */
package com.jalvelio.service.insight.index.models;

import com.jalvelio.selection.Authority;
import com.google.common.collect.ImmutableList;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataStoreAgentMetaInfo {
    public static final String VOLUME_INFO_INDEX = "volume_info";
    public static final String SYSTEM_INFO_INDEX = "system_info";
    public static final String FEATURE_INFO_INDEX = "feature_info";
    /**
     * These two are prefixes for per-authority volume field names; the static block appends an
     * Authority constant's name to each.
     */
    public static final String EXCLUDE_COUNT = "excludedCountBy";
    public static final String EXCLUDE_SIZE = "excludedSizeBy";

    public static final Integer DATA_SCHEMA_VERSION_NUMBER = 3;

    /**
     * Field names here match the JSON properties of DataStoreAgentFileIndexRecord. The three
     * timestamps and fileId are not stored, and path and extension get the lower-case analyzer.
     * Guava's ImmutableList rejects changes with UnsupportedOperationException.
     */
    private static final List<DataStoreAgentIndexField> fileIndex = ImmutableList.of(
            new DataStoreAgentIndexField("path", DataStoreAgentIndexField.IndexEntryType.TEXT, true, lowerCaseAnalyzer()),
            new DataStoreAgentIndexField("extension", DataStoreAgentIndexField.IndexEntryType.TEXT, true, lowerCaseAnalyzer()),
            new DataStoreAgentIndexField("size", DataStoreAgentIndexField.IndexEntryType.LONG, true),
            new DataStoreAgentIndexField("lastModified", DataStoreAgentIndexField.IndexEntryType.LONG, false),
            new DataStoreAgentIndexField("lastAccessed", DataStoreAgentIndexField.IndexEntryType.LONG, false),
            new DataStoreAgentIndexField("creationTime", DataStoreAgentIndexField.IndexEntryType.LONG, false),
            new DataStoreAgentIndexField("flags", DataStoreAgentIndexField.IndexEntryType.ARRAY_KEYWORD, true),
            new DataStoreAgentIndexField("volumeId", DataStoreAgentIndexField.IndexEntryType.INT, true),
            new DataStoreAgentIndexField("fileId", DataStoreAgentIndexField.IndexEntryType.LONG, false),
            new DataStoreAgentIndexField("componentId", DataStoreAgentIndexField.IndexEntryType.KEYWORD, true)
    );

    /**
     * The static block below appends to this list; it starts with these 13 fixed fields.
     */
    private static final List<DataStoreAgentIndexField> volumeIndex =
            Stream.of(
                    new DataStoreAgentIndexField("volumeId", DataStoreAgentIndexField.IndexEntryType.INT, true),
                    new DataStoreAgentIndexField("systemVolume", DataStoreAgentIndexField.IndexEntryType.KEYWORD, true),
                    new DataStoreAgentIndexField("bootVolume", DataStoreAgentIndexField.IndexEntryType.KEYWORD, true),
                    new DataStoreAgentIndexField("fileSystem", DataStoreAgentIndexField.IndexEntryType.KEYWORD, true),
                    new DataStoreAgentIndexField("volumeSize", DataStoreAgentIndexField.IndexEntryType.LONG, true),
                    new DataStoreAgentIndexField("volumeUsed", DataStoreAgentIndexField.IndexEntryType.LONG, true),
                    new DataStoreAgentIndexField("volumeFree", DataStoreAgentIndexField.IndexEntryType.LONG, true),
                    new DataStoreAgentIndexField("volumeDataSelected", DataStoreAgentIndexField.IndexEntryType.LONG, true),
                    new DataStoreAgentIndexField("volumeDataNotSelected", DataStoreAgentIndexField.IndexEntryType.LONG, true),
                    new DataStoreAgentIndexField("volumeFilesSelected", DataStoreAgentIndexField.IndexEntryType.LONG, true),
                    new DataStoreAgentIndexField("volumeFilesNotSelected", DataStoreAgentIndexField.IndexEntryType.LONG, true),
                    new DataStoreAgentIndexField("mountPoint", DataStoreAgentIndexField.IndexEntryType.TEXT, true, lowerCaseAnalyzer()),
                    new DataStoreAgentIndexField("volumeType", DataStoreAgentIndexField.IndexEntryType.KEYWORD, true)

            ).collect(Collectors.toList());
    static {
        // Runs after volumeIndex is assigned because static initializers execute in textual order;
        // placed above the declaration, it would find volumeIndex null. For each Authority
        // constant, in declaration order, two stored LONG fields are added.
        for (Authority authority: Authority.values()){
            final String name = authority.name();
            // MessageFormat with "{0}{1}" just joins the two strings: for a constant named ABC
            // this adds "excludedCountByABC", and the next line adds "excludedSizeByABC".
            volumeIndex.add(new DataStoreAgentIndexField(MessageFormat.format("{0}{1}", EXCLUDE_COUNT, name), DataStoreAgentIndexField.IndexEntryType.LONG, true));
            volumeIndex.add(new DataStoreAgentIndexField(MessageFormat.format("{0}{1}", EXCLUDE_SIZE, name), DataStoreAgentIndexField.IndexEntryType.LONG, true));
        }
    }

    /**
     * All five system fields are stored TEXT without an analyzer, matching the five String
     * properties of DataStoreSystemInfo.
     */
    private static final List<DataStoreAgentIndexField> systemIndex = ImmutableList.of(
            new DataStoreAgentIndexField("installedApplications", DataStoreAgentIndexField.IndexEntryType.TEXT, true),
            new DataStoreAgentIndexField("enabledFeatures", DataStoreAgentIndexField.IndexEntryType.TEXT, true),
            new DataStoreAgentIndexField("hotFixes", DataStoreAgentIndexField.IndexEntryType.TEXT, true),
            new DataStoreAgentIndexField("osInfo", DataStoreAgentIndexField.IndexEntryType.TEXT, true),
            new DataStoreAgentIndexField("updates", DataStoreAgentIndexField.IndexEntryType.TEXT, true)
    );

    /**
     * Field names match the JSON properties of DataStoreFeatureRecord; "files" is ARRAY_KEYWORD to
     * hold its list of strings.
     */
    private static final List<DataStoreAgentIndexField> featureIndex = ImmutableList.of(
            new DataStoreAgentIndexField("feature", DataStoreAgentIndexField.IndexEntryType.KEYWORD, true),
            new DataStoreAgentIndexField("included", DataStoreAgentIndexField.IndexEntryType.KEYWORD, true),
            new DataStoreAgentIndexField("size", DataStoreAgentIndexField.IndexEntryType.LONG, true),
            new DataStoreAgentIndexField("fileCount", DataStoreAgentIndexField.IndexEntryType.INT, true),
            new DataStoreAgentIndexField("componentId", DataStoreAgentIndexField.IndexEntryType.KEYWORD, true),
            new DataStoreAgentIndexField("server", DataStoreAgentIndexField.IndexEntryType.TEXT, true),
            new DataStoreAgentIndexField("instance", DataStoreAgentIndexField.IndexEntryType.TEXT, true),
            new DataStoreAgentIndexField("database", DataStoreAgentIndexField.IndexEntryType.TEXT, true),
            new DataStoreAgentIndexField("tableSpace", DataStoreAgentIndexField.IndexEntryType.TEXT, true),
            new DataStoreAgentIndexField("files", DataStoreAgentIndexField.IndexEntryType.ARRAY_KEYWORD, true)
    );

    public static List<DataStoreAgentIndexField> getFileIndex() {
        return fileIndex;
    }

    /**
     * Returns the list the static block extended, so the per-authority fields follow the 13 fixed
     * ones.
     */
    public static List<DataStoreAgentIndexField> getVolumeIndex() {
        return volumeIndex;
    }

    public static List<DataStoreAgentIndexField> getSystemIndex() {
        return systemIndex;
    }

    public static List<DataStoreAgentIndexField> getFeatureIndex() {
        return featureIndex;
    }

    /**
     * Builds a fresh analyzer on each call, with no tokenizer and a single LOWER filter with null
     * config. It is called while the static lists are initialized, once per field that uses it.
     */
    private static AnalyzerInfo lowerCaseAnalyzer() {
        final List<AnalyzerInfo.FilterInfo> filters = ImmutableList.of(new AnalyzerInfo.FilterInfo(AnalyzerInfo.FilterInfo.Type.LOWER, null));
        return new AnalyzerInfo(null, filters);
    }
}
