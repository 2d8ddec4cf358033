package com.talrotro.telemetry;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Turns a request path into a telemetry operation name that holds no identifiers or secrets: the
 * query string (session ids, keys, passwords) is dropped and every path segment that carries an
 * identifier (a number, a date, a GUID, a hash) is replaced by a placeholder. Requests to the same
 * endpoint thus share one operation name.
 */
public final class TelemetryPathSanitizer {

    /**
     * Contains no digit, so a path that is already sanitised passes through unchanged.
     */
    static final String PLACEHOLDER = "{id}";

    /**
     * Any digit marks a segment as data (ids, dates, archive times); endpoint names have none.
     */
    private static final Pattern IDENTIFIER = Pattern.compile(".*\\d.*");

    private TelemetryPathSanitizer() {
    }

    public static String getSanitizedPath(String path) {
        // The operation name is never empty; a null or empty path counts as the root.
        if (path == null || path.isEmpty()) {
            return "/";
        }
        int queryStart = path.indexOf('?');
        String withoutQuery = queryStart >= 0 ? path.substring(0, queryStart) : path;
        int fragmentStart = withoutQuery.indexOf('#');
        if (fragmentStart >= 0) {
            withoutQuery = withoutQuery.substring(0, fragmentStart);
        }
        // Splitter keeps empty segments, so leading, trailing and doubled slashes survive the
        // join. Example: "/users/42/files?key=x" becomes "/users/{id}/files".
        List<String> segments = Splitter.on('/').splitToList(withoutQuery).stream()
                .map(segment -> IDENTIFIER.matcher(segment).matches() ? PLACEHOLDER : segment)
                .collect(Collectors.toList());
        String sanitized = Joiner.on('/').join(segments);
        // A path that is only a query, like "?a=1", leaves nothing, which also maps to the root.
        return sanitized.isEmpty() ? "/" : sanitized;
    }
}
