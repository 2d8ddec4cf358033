package com.jalvelio.dto.tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The account profile retrieved with the account settings: named profile values, as the storage
 * platform sends them for the account.
 */
public class Profile {
    private Map<String, String> entries;

    /**
     * Created lazily, so the map is never null and an absent property reads as empty.
     */
    public Map<String, String> getEntries() {
        if (entries == null) {
            // LinkedHashMap keeps the entries in insertion order.
            entries = new LinkedHashMap<>();
        }
        return entries;
    }

    /**
     * null is accepted and reads back as a new empty map.
     */
    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Profile that = (Profile) o;

        // Map equality ignores order, so profiles with the same pairs are equal.
        return getEntries().equals(that.getEntries());
    }

    @Override
    public int hashCode() {
        return getEntries().hashCode();
    }
}
