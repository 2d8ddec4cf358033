/*
 * Immutable value holding a single required invocation type. Jackson builds it through the
 * annotated constructor, and two requests with the same type are equal and hash alike.
 */
package com.jalvelio.service.insight.models;

import com.jalvelio.service.insight.AnalysisTaskInvocationType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * How an insight scan was requested, recorded with the scan in the scan meta info.
 */
public class ScanAnalysisTaskRequest {

    private final AnalysisTaskInvocationType invocationType;

    @JsonCreator
    public ScanAnalysisTaskRequest(
            @JsonProperty(value = "invocationType", required = true) AnalysisTaskInvocationType invocationType) {
        // checkNotNull throws NullPointerException, so JSON with a null invocationType fails to
        // load instead of yielding a request with no type.
        this.invocationType = Preconditions.checkNotNull(invocationType, "invocationType");
    }

    public AnalysisTaskInvocationType getInvocationType() {
        return invocationType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScanAnalysisTaskRequest that = (ScanAnalysisTaskRequest) o;
        // Enum constants are singletons, so == compares them fully.
        return invocationType == that.invocationType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(invocationType);
    }

    @Override
    public String toString() {
        return "ScanAnalysisTaskRequest{" +
                "invocationType=" + invocationType +
                '}';
    }
}
