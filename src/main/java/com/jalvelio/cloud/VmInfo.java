/*
 * Records the running JVM's name and its version, with underscores normalised to dots.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

public class VmInfo
{
    /**
     * Read once at class load; a missing property makes checkNotNull fail during class
     * initialisation.
     */
    public static final VmInfo INFO = new VmInfo(System.getProperty("java.vm.name"), System.getProperty("java.version"));

    private final String name;
    private final String version;
    
    VmInfo (String name, String version)
    {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(version, "version");
        
        this.name = name;
        this.version = version.replace('_', '.');
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getVersion()
    {
        return version;
    }
}
