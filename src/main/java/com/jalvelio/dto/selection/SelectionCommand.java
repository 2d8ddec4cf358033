/*
 * Jackson request object carrying an action name, an optional filter id and a list of path
 * entries, each with a type and a string path. Its constructors replace missing collections with
 * empty ones, so consumers can iterate entries and paths without null checks.
 */
package com.jalvelio.dto.selection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.List;
import java.util.OptionalLong;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SelectionCommand {

    private final String action;
    private final OptionalLong filterId;
    private final List<Entry> entries;

    @JsonCreator
    public SelectionCommand(
        @JsonProperty("action") String action,
        @JsonProperty("filterId") OptionalLong filterId,
        @JsonProperty("entries") List<Entry> entries) {
        this.action = action;
        this.filterId = filterId;
        // A null or absent list becomes Collections.emptyList(), which is immutable; code that
        // tries to add to the result of getEntries after that throws
        // UnsupportedOperationException.
        this.entries = entries == null ? Collections.emptyList() : entries;
    }

    public String getAction() {
        return action;
    }

    public OptionalLong getFilterId() {
        return filterId;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Entry {

        private final String type;

        /**
         * The getter hands out this array itself, so changes a caller makes to it show up in the
         * entry; the annotation silences the static-analysis warnings about that exposure.
         */
        @SuppressFBWarnings({"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
        private final String[] path;

        @JsonCreator
        public Entry(@JsonProperty("type") String type, @JsonProperty("path") String[] path) {
            this.type = type;
            // A null path becomes a zero-length array, so a missing path reads as length 0 instead
            // of null.
            this.path = path == null ? new String[0] : path;
        }

        public String getType() {
            return type;
        }

        public String[] getPath() {
            return path;
        }
    }
}
