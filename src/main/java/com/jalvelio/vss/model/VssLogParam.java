/*
 * Holds the writer name, class id, optional instance id and detail text needed to log a VSS writer
 * event, and formats them through a StringResource. Instances are created only by the nested
 * Builder. The static builder methods seed it from a UUID, from the last segment of a TreePath, or
 * from a StatusAdapter, which also sets the instance id.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.win32.Win32VssUtils;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VssLogParam {

    private static final Logger LOGGER = LoggerFactory.getLogger(VssLogParam.class);
    /**
     * Kept as text because the TreePath builder supplies a path segment name that need not be a
     * valid UUID.
     */
    private final String classID;
    private final String instanceId;
    private final String detail;
    private final String writerName;

    private VssLogParam(Builder builder) {
        this.classID = builder.classID;
        this.instanceId = builder.instanceId;
        this.detail = builder.detail;
        this.writerName = builder.writerName;
    }

    /**
     * Converts a UUID string with Win32VssUtils.fromJavaUUIDToVssUUID. Text that UUID.fromString
     * rejects is logged as a warning and returned unchanged, so formatting still succeeds.
     */
    private String toVssUUID(String uuidAsString, StringResource stringResource) {
        try {
            return Win32VssUtils.fromJavaUUIDToVssUUID(UUID.fromString(uuidAsString)).toString();
        } catch (IllegalArgumentException ex) {
            LOGGER.warn(stringResource.format("vss.error.could.not.convert.string.0.to.uuid", uuidAsString), ex);
            return uuidAsString;
        }
    }

    /**
     * Chooses the message key by whether an instance id was set: with one, five arguments
     * including the converted instance id; without one, four arguments. The class id is passed
     * twice, once converted and once as the stored text.
     */
    public String toFormattedString(StringResource stringResource) {
        if (instanceId != null) {
            return stringResource.format("vss.log.id.writer.name.0.writer.id.1.instance.id.2.internal.writer.id.3.detail.4",
                    writerName,
                    toVssUUID(classID, stringResource),
                    toVssUUID(instanceId, stringResource),
                    classID,
                    detail
            );
        }

        return stringResource.format("vss.log.id.writer.name.0.writer.id.1.internal.writer.id.2.detail.3",
                writerName,
                toVssUUID(classID, stringResource),
                classID,
                detail
        );
    }

    public interface StatusAdapter {
        UUID getClassId();

        UUID getInstanceId();

        String getWriterName();

        String getWriterStateText(StringResource stringResource);
    }

    public static class Builder {
        private final String classID;
        private final String writerName;
        private final String detail;
        private String instanceId = null;

        private Builder(String classID, String writerName, String detail) {
            this.classID = classID;
            this.writerName = writerName;
            this.detail = detail;
        }


        /**
         * The instance id must not be null, since toString is called on it at once.
         */
        public Builder withInstanceId(UUID instanceId) {
            this.instanceId = instanceId.toString();
            return this;
        }

        public VssLogParam build() {
            return new VssLogParam(this);
        }

        /**
         * Builds a new VssLogParam on each call and formats it directly.
         */
        public String toFormattedString(StringResource resource) {
            return new VssLogParam(this).toFormattedString(resource);
        }
    }

    public static Builder builder(UUID classID, String writerName, String detail) {
        return new Builder(classID.toString(), writerName, detail);
    }

    public static Builder builder(TreePath classIdPath, String writerName, String detail) {
        return new Builder(classIdPath.getName(), writerName, detail);
    }

    /**
     * Uses the writer state text as the detail. getInstanceId must not return null, because
     * withInstanceId converts it immediately.
     */
    public static Builder builder(StatusAdapter status, StringResource strRes) {
        return new Builder(status.getClassId().toString(), status.getWriterName(), status.getWriterStateText(strRes))
                .withInstanceId(status.getInstanceId());
    }

    public static String toFormattedString(StatusAdapter status, StringResource stringResource) {
        return builder(status, stringResource).toFormattedString(stringResource);
    }
}
