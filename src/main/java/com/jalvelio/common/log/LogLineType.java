/*
 * Classifies a log line by its leading marker. lineTypeOf checks the constants in declaration
 * order and returns the first one whose prefix starts the line, or null if none does.
 */
package com.jalvelio.common.log;

import com.google.common.collect.ImmutableList;

import java.util.List;

public enum LogLineType {

    ERROR( ImmutableList.of( "ERROR", "Error" ) ),
    WARNING( ImmutableList.of( "WARN", "Warning" ) ),
    INFO( ImmutableList.of( "INFO", "Message" ) );

    private final List<String> marker;

    LogLineType( List<String> defaultMarker ) {
        this.marker = defaultMarker;
    }


    public static LogLineType lineTypeOf( String s ) {

        // Null or empty input returns null without scanning. For example, "WARN disk low" gives
        // WARNING and "Message sent" gives INFO, while "debug x" gives null. Matching is
        // case-sensitive, so "error" does not match ERROR.
        if ( s != null && s.length() > 0 ) {
            for ( LogLineType enumObj : LogLineType.values() ) {
                if ( startsWith( s, enumObj ) ) {
                    return enumObj;
                }
            }
        }
        return null;
    }


    private static boolean startsWith( String line, LogLineType type ) {
        for ( String marker : type.getMarker() ) {
            if ( line.startsWith( marker ) ) {
                return true;
            }
        }
        return false;
    }


    public List<String> getMarker() {
        return marker;
    }

}
