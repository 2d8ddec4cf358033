/*
 * Jackson response object that echoes an action and lists the entries that failed, each pairing
 * the original SelectionCommand.Entry with a message. It reuses the request's nested Entry type,
 * so an error points at the exact type and path that was sent.
 */
package com.jalvelio.dto.selection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SelectionCommandResult {

    private final String action;
    private final List<Entry> errors;

    /**
     * The error list is read from the JSON property "entries", not "errors", although it is stored
     * and read back through getErrors.
     */
    @JsonCreator
    public SelectionCommandResult(
        @JsonProperty("action") String action,
        @JsonProperty("entries") List<Entry> errors) {
        this.action = action;
        // A null or absent list becomes an immutable empty list, so a result with no errors has an
        // empty list rather than null.
        this.errors = errors == null ? Collections.emptyList() : errors;
    }

    public String getAction() {
        return action;
    }

    public List<Entry> getErrors() {
        return errors;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Entry {
        private final SelectionCommand.Entry entry;
        private final String message;

        @JsonCreator
        public Entry(@JsonProperty("entry") SelectionCommand.Entry entry, @JsonProperty("message") String message) {
            this.entry = entry;
            this.message = message;
        }

        public SelectionCommand.Entry getEntry() {
            return entry;
        }

        public String getMessage() {
            return message;
        }
    }
}
