package com.jalvelio.service.insight.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Content of the ScanInfo.json model: the insight scans made, each with its start time and how it
 * was requested.
 */
public class ScanAnalysisMetaInfo {

    private final List<Scan> scans;

    @JsonCreator
    public ScanAnalysisMetaInfo(@JsonProperty("scans") List<Scan> scans) {
        // A missing scans field gives an empty list. The list is copied, so later changes to the
        // caller's list do not reach this model, and null elements are kept.
        this.scans = scans == null ? new ArrayList<>() : new ArrayList<>(scans);
    }

    /**
     * A copy, so callers can add to it without changing this model.
     */
    public List<Scan> getScans() {
        return new ArrayList<>(scans);
    }

    @Override
    public String toString() {
        return "ScanAnalysisMetaInfo{" +
                "scans=" + scans +
                '}';
    }

    /**
     * One scan: when it started and how it was requested.
     */
    public static class Scan {

        private final Instant date;
        private final ScanAnalysisTaskRequest request;

        /**
         * date is required and checked for null. request may be absent and then stays null, so
         * getRequest can return null.
         */
        @JsonCreator
        public Scan(@JsonProperty(value = "date", required = true) Instant date,
                    @JsonProperty("request") ScanAnalysisTaskRequest request) {
            this.date = Preconditions.checkNotNull(date, "date");
            this.request = request;
        }

        public Instant getDate() {
            return date;
        }

        public ScanAnalysisTaskRequest getRequest() {
            return request;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Scan scan = (Scan) o;
            // date needs no null check because the constructor rejects null. request can be null,
            // so Objects.equals is used.
            return date.equals(scan.date) && Objects.equals(request, scan.request);
        }

        @Override
        public int hashCode() {
            return Objects.hash(date, request);
        }

        @Override
        public String toString() {
            return "Scan{" +
                    "date=" + date +
                    ", request=" + request +
                    '}';
        }
    }
}
