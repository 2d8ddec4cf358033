/*
 * Location kinds that Jackson writes as lowercase names, such as "local_copy", and reads back
 * case-insensitively.
 */
package com.jalvelio.common.locations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum LocationType {

    DATA,
    LOGS,
    LOCAL_COPY;


    @JsonCreator
    public static LocationType fromString( String key ) {
        // A null key maps to null; an unknown name makes valueOf throw IllegalArgumentException.
        return ( key == null ) ? null : LocationType.valueOf( key.toUpperCase() );
    }


    @JsonValue
    public String getKey() {
        return name().toLowerCase();
    }

}
