/*
 * Supplies a shared SLF4J marker named DETAIL for tagging log calls.
 */
package com.jalvelio.common.log;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Markers {

    public static final Marker DETAIL = MarkerFactory.getMarker( "DETAIL" );
}
