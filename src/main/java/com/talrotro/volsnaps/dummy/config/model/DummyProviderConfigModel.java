/*
 * Roots the dummy config model hierarchy: Jackson reads the "version" property to pick the
 * subtype, so "version": "0" yields DummyProviderConfigModelV0.
 */
package com.talrotro.volsnaps.dummy.config.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "version")
@JsonSubTypes({
        @JsonSubTypes.Type(value = DummyProviderConfigModelV0.class, name = "0"),
})
public class DummyProviderConfigModel {
}
