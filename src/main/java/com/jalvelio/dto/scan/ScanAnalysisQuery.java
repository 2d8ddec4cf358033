package com.jalvelio.dto.scan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A scan analysis query as delivered by the storage platform: its id and its body. The body is
 * kept as the generic JSON value Jackson reads (normally a map, which may carry a "schemaVersion"
 * entry) and is passed on to the data store agent unchanged.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScanAnalysisQuery {

    /**
     * Both fields are non-null after construction, so NON_NULL never drops either. An empty
     * content map is still written.
     */
    private final String id;
    private final Object content;

    @JsonCreator
    public ScanAnalysisQuery(
            @JsonProperty(value = "id", required = true) String id,
            @JsonProperty(value = "content", required = true) Object content
    ) {
        this.id = Preconditions.checkNotNull(id);
        // An explicit JSON null content passes required = true but is rejected here with
        // NullPointerException.
        this.content = Preconditions.checkNotNull(content);
    }

    public String getId() {
        return id;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScanAnalysisQuery that = (ScanAnalysisQuery) o;
        // Content equality uses the runtime type Jackson produced. A map equals another map with
        // the same entries in any order.
        return id.equals(that.id) && content.equals(that.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, content);
    }

    @Override
    public String toString() {
        return "ScanAnalysisQuery{id='" + id + "', content=" + content + '}';
    }
}
