/*
 * Describes one field of an index schema: its name, value type, whether it is stored, and an
 * optional analyzer. DataStoreAgentMetaInfo builds its field lists from these.
 */
package com.jalvelio.service.insight.index.models;

public class DataStoreAgentIndexField {

    public enum IndexEntryType {
        TEXT, LONG, KEYWORD, INT, ARRAY_KEYWORD
    }

    private final String name;
    private final IndexEntryType type;
    private final boolean shouldStore;
    private final AnalyzerInfo analyzer;

    /**
     * Leaves analyzer null; the four-argument form is used where a lower-casing analyzer is
     * wanted, as for "path".
     */
    public DataStoreAgentIndexField(String name, IndexEntryType type, boolean shouldStore) {
        this(name, type, shouldStore, null);
    }

    public DataStoreAgentIndexField(String name, IndexEntryType type, boolean shouldStore, AnalyzerInfo analyzer) {
        this.name = name;
        this.type = type;
        this.shouldStore = shouldStore;
        this.analyzer = analyzer;
    }

    public String getName() {
        return name;
    }


    public IndexEntryType getType() {
        return type;
    }

    public boolean isShouldStore() {
        return shouldStore;
    }

    public AnalyzerInfo getAnalyzer() {
        return analyzer;
    }
}
