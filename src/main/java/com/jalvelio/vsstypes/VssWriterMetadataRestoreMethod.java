/*
 * Holds the values read from a writer's restore method as they were given, with the two text
 * values nullable and exposed through Optional getters. All fields are final and there are no
 * setters, so an instance stays as constructed.
 */
package com.jalvelio.vsstypes;

import java.util.Optional;

/**
 * The restore method a writer declares in its metadata (IVssExamineWriterMetadata::GetRestoreMethod).
 */
public class VssWriterMetadataRestoreMethod {

    /**
     * The restore method the writer asks for; stored as given, since the constructor does not
     * check it for null.
     */
    private final VssRestoreMethodType method;
    /**
     * Service to stop before and start after the restore; null when the writer names none.
     */
    private final String service;
    /**
     * Reserved by VSS, kept as read.
     */
    private final String userProcedure;
    private final VssWriterRestoreInvolvementType writerRestoreInvolvement;
    private final boolean rebootRequired;
    /**
     * The count as read from the metadata; nothing checks that it is zero or more.
     */
    private final int alternateMappingCount;

    /**
     * No argument is checked; a null service or userProcedure surfaces as an empty Optional from
     * its getter.
     */
    public VssWriterMetadataRestoreMethod(VssRestoreMethodType method,
                                          String service,
                                          String userProcedure,
                                          VssWriterRestoreInvolvementType writerRestoreInvolvement,
                                          boolean rebootRequired,
                                          int alternateMappingCount) {
        this.method = method;
        this.service = service;
        this.userProcedure = userProcedure;
        this.writerRestoreInvolvement = writerRestoreInvolvement;
        this.rebootRequired = rebootRequired;
        this.alternateMappingCount = alternateMappingCount;
    }

    public VssRestoreMethodType getMethod() {
        return method;
    }

    public Optional<String> getService() {
        // ofNullable turns the null of a writer that names no service into an empty Optional.
        return Optional.ofNullable(service);
    }

    public Optional<String> getUserProcedure() {
        return Optional.ofNullable(userProcedure);
    }

    public VssWriterRestoreInvolvementType getWriterRestoreInvolvement() {
        return writerRestoreInvolvement;
    }

    public boolean isRebootRequired() {
        return rebootRequired;
    }

    public int getAlternateMappingCount() {
        return alternateMappingCount;
    }

    @Override
    public String toString() {
        // userProcedure is left out of the text, and a null service prints as an empty quoted
        // string, service=''.
        return "VssWriterMetadataRestoreMethod{" +
                "method=" + method +
                ", service='" + (service == null ? "" : service) + '\'' +
                ", writerRestoreInvolvement=" + writerRestoreInvolvement +
                ", rebootRequired=" + rebootRequired +
                ", alternateMappingCount=" + alternateMappingCount +
                '}';
    }
}
