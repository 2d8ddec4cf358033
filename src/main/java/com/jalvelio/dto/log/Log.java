package com.jalvelio.dto.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;

/**
 * One log as the service lists it: its id, its kind, the full log file and, where one was made,
 * its summary. An absent summary is left out of the JSON. The summary may be filled in later (the
 * UI caches one it had made), so equality rests on the log's identity, its id and kind, alone.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Log {

    private final String id;
    private final LogType type;
    private final LogContent full;
    /**
     * This is the only non-final field, because setSummary replaces it. The constructor and
     * setSummary both keep it non-null.
     */
    private Optional<LogContent> summary;

    @JsonCreator
    public Log(
            @JsonProperty(value = "id", required = true) String id,
            @JsonProperty(value = "type", required = true) LogType type,
            @JsonProperty(value = "full", required = true) LogContent full,
            @JsonProperty("summary") Optional<LogContent> summary
    ) {
        // required = true only rejects a missing property. checkNotNull also rejects an explicit
        // JSON null or a null from a direct caller.
        this.id = Preconditions.checkNotNull(id);
        this.type = Preconditions.checkNotNull(type);
        this.full = Preconditions.checkNotNull(full);
        // A missing summary reads back as empty, never null.
        this.summary = summary == null ? Optional.empty() : summary;
    }

    public String getId() {
        return id;
    }

    public LogType getType() {
        return type;
    }

    public LogContent getFull() {
        return full;
    }

    public Optional<LogContent> getSummary() {
        return summary;
    }

    /**
     * Replaces the summary; an empty one removes it.
     */
    public void setSummary(Optional<LogContent> summary) {
        this.summary = Preconditions.checkNotNull(summary);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Log that = (Log) o;
        return id.equals(that.id) && type == that.type;
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields equals compares. A Log keeps its hash when its summary
        // is set, so it can stay in a hash set meanwhile.
        return Objects.hash(id, type);
    }

    @Override
    public String toString() {
        return "Log{id='" + id + "', type=" + type + ", full=" + full + ", summary=" + summary + '}';
    }
}
