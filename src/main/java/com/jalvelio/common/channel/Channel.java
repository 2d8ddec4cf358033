/*
 * Value holder pairing a filesystem path with a flag that marks the channel as critical; both are
 * fixed at construction and only read back.
 */
package com.jalvelio.common.channel;

import java.nio.file.Path;

public class Channel
{
    private final Path location;
    private final boolean critical;

    public Channel(Path location, boolean critical)
    {
        this.location = location;
        this.critical = critical;
    }

    public Path getLocation()
    {
        return location;
    }

    public boolean isCritical()
    {
        return critical;
    }
}
