/*
 * Describes a text analyzer as an optional tokenizer plus an ordered list of filters, each tagged
 * with an enum type and an untyped config object. Jackson builds it from the "tokenizer" and
 * "filters" keys, and NON_EMPTY leaves out a null tokenizer or an empty filter list when writing.
 */
package com.jalvelio.service.insight.index.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AnalyzerInfo {

    private final TokenizerInfo tokenizer;
    private final List<FilterInfo> filters;

    @JsonCreator
    public AnalyzerInfo(@JsonProperty("tokenizer") TokenizerInfo tokenizer,
                        @JsonProperty("filters") List<FilterInfo> filters) {
        this.tokenizer = tokenizer;
        this.filters = filters;
    }

    public Optional<TokenizerInfo> getTokenizer() {
        return Optional.ofNullable(tokenizer);
    }

    /**
     * Returns an empty list instead of null, so callers can iterate without a null check; a
     * non-null list is returned as given.
     */
    public List<FilterInfo> getFilters() {
        return filters == null ? Collections.emptyList() : filters;
    }

    public static class TokenizerInfo {
        public enum Type {PATTERN, CLASSIC}

        private final Type type;
        private final Object config;

        public TokenizerInfo(Type type, Object config) {
            this.type = type;
            this.config = config;
        }

        public Type getType() {
            return type;
        }

        public Object getConfig() {
            return config;
        }
    }

    public static class FilterInfo {
        public enum Type {LOWER, STOPWORDS}
        private final Type type;
        /**
         * The config has no fixed shape here; DataStoreAgentMetaInfo.lowerCaseAnalyzer passes null
         * for its LOWER filter.
         */
        private final Object config;

        public FilterInfo(Type type, Object config) {
            this.type = type;
            this.config = config;
        }

        public Type getType() {
            return type;
        }

        public Object getConfig() {
            return config;
        }
    }
}
