/*
 * Fixed set of client editions, each carrying a numeric licence id, a flag saying whether it is a
 * server edition, and an upgrade code string; the constructor sets all three once and getters
 * expose them.
 */
package com.jalvelio.common.app;

public enum ClientEdition
{
    DL(0,false,"6D94E079-4E51-4bcd-B5EE-6B60D91D988B"),
    SE(1,true,"F77A7F0C-B031-429a-8B97-53C864929ECF"),
    ESE(3,true,"9C24E503-E554-4DA5-8311-CE6DDE173D16"),
    DE(4,true,"UNSUPPORTED");

    ClientEdition(int licenceId, boolean server, String upgradeCode)
    {
        this.licenceId = licenceId;
        this.server = server;
        this.upgradeCode = upgradeCode;
    }

    private final int licenceId;
    final private boolean server;
    private final String upgradeCode;

    public int getLicenceId()
    {
        return licenceId;
    }

    public boolean isServer()
    {
        return server;
    }

    public String getUpgradeCode()
    {
        return upgradeCode;
    }
}
