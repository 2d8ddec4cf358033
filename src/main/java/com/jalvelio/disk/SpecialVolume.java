/*
 * A marker subtype of Volume that adds no members.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.Volume;

public interface SpecialVolume extends Volume {
}
