/*
 * Base of the versioned stored configuration. Jackson reads the "version" property to choose the
 * concrete class, and "0" maps to VolumeSnapshotConfigModelV0.
 */
package com.talrotro.volsnap.config.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "version")
@JsonSubTypes({
        @JsonSubTypes.Type(name = "0", value = VolumeSnapshotConfigModelV0.class)
})
public abstract class VolumeSnapshotConfigModel {
}
