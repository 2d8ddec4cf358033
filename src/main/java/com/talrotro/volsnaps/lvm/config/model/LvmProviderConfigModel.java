/*
 * Base type for polymorphic parsing: the JSON "version" property picks the subclass, and only "0"
 * is mapped, to LvmProviderConfigModelV0.
 */
package com.talrotro.volsnaps.lvm.config.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "version")
@JsonSubTypes({@JsonSubTypes.Type(name = "0", value = LvmProviderConfigModelV0.class)})
public class LvmProviderConfigModel {
}
