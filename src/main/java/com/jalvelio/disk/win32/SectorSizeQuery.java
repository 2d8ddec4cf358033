/*
 * Reports bytes per physical sector; FALLBACK always answers 4096.
 */
package com.jalvelio.disk.win32;

interface SectorSizeQuery {

    int FALLBACK_SECTOR_SIZE = 4096;
    SectorSizeQuery FALLBACK = () -> FALLBACK_SECTOR_SIZE;

    int getBytesPerPhysicalSector();
}
