/*
 * Holds the error body of a failed REST call as an immutable value that Jackson can both write and
 * read back. Jackson reads it through the annotated constructor, and code builds it through
 * Builder, whose build() calls that same constructor. So the null-to-empty and copy rules for the
 * two lists apply however an instance is made. With NON_EMPTY inclusion, null strings and empty
 * lists are left out of the JSON, so a body without invalid parameters has no invalidParams key at
 * all.
 */
package com.jalvelio.validation.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Body of a failed REST call: a type URL, a title, an optional detail, and the invalid parameters
 * or unreadable properties of the request when there are any. Missing lists read as empty.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ErrorInfo {

    private final String type;
    private final String title;
    private final String detail;
    private final List<InvalidParameter> invalidParams;
    private final List<FieldProperty> properties;

    @JsonCreator
    public ErrorInfo(@JsonProperty("type") String type,
                     @JsonProperty("title") String title,
                     @JsonProperty("detail") String detail,
                     @JsonProperty("invalidParams") List<InvalidParameter> invalidParams,
                     @JsonProperty("properties") List<FieldProperty> properties) {
        this.type = type;
        this.title = title;
        this.detail = detail;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // show here, and it throws NullPointerException if any element is null. A null list
        // becomes the empty list, so the getters never return null.
        this.invalidParams = invalidParams == null ? Collections.emptyList() : List.copyOf(invalidParams);
        this.properties = properties == null ? Collections.emptyList() : List.copyOf(properties);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public List<InvalidParameter> getInvalidParams() {
        return invalidParams;
    }

    public List<FieldProperty> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "ErrorInfo{type=" + type + ", title=" + title + ", detail=" + detail
                + ", invalidParams=" + invalidParams + ", properties=" + properties + "}";
    }

    /**
     * Setters may be called in any order and more than once, and the last value wins. Anything
     * never set reaches the constructor as null, where the lists become empty.
     */
    public static class Builder {
        private String type;
        private String title;
        private String detail;
        private List<InvalidParameter> invalidParams;
        private List<FieldProperty> properties;

        private Builder() {
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder invalidParams(List<InvalidParameter> invalidParams) {
            this.invalidParams = invalidParams;
            return this;
        }

        public Builder properties(List<FieldProperty> properties) {
            this.properties = properties;
            return this;
        }

        public ErrorInfo build() {
            return new ErrorInfo(type, title, detail, invalidParams, properties);
        }
    }
}
