package com.jalvelio.service.selectionmodel;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

/**
 * One named value of the Windows FilesNotToBackup registry key with the file patterns it excludes.
 */
public class RegistryExclusion {
    /**
     * Mutable bean: the name starts null, the exclusion list is created on first use.
     */
    private String name;

    /**
     * Stays null until getExclusions or setExclusions sets it.
     */
    private List<String> exclusions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The live list of exclusion patterns; callers fill the rule by adding to it.
     */
    public List<String> getExclusions() {
        if (exclusions == null) {
            exclusions = Lists.newArrayList();
        }
        return exclusions;
    }

    /**
     * Keeps the given list itself. After setting null, the next getExclusions creates a new empty
     * list.
     */
    public void setExclusions(List<String> exclusions) {
        this.exclusions = exclusions;
    }

    @Override
    public String toString() {
        return "RegistryExclusion{" +
                "name='" + name + '\'' +
                ", exclusions={" + Joiner.on(", ").join(getExclusions()) + "}" +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegistryExclusion that = (RegistryExclusion) o;
        // getExclusions turns a null list into an empty one, so a null list and an empty list
        // compare equal.
        return Objects.equals(name, that.name) &&
                Objects.equals(getExclusions(), that.getExclusions());
    }

    @Override
    public int hashCode() {
        // Uses getExclusions as equals does, so equal objects get equal hashes.
        return Objects.hash(name, getExclusions());
    }
}
