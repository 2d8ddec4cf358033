/*
 * One conversion step between two stored model classes, applied by StoredModelConverter.
 */
package com.talrotro.volsnap.config.conversion;

public interface StoredModelVersionConverter<MODEL> {
    Class<? extends MODEL> getFromClass();
    Class<? extends MODEL> getToClass();
    <T extends MODEL> T convert(MODEL from);
}
