package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

/**
 * The operating system reported in the client's User-Agent: name, version, architecture and,
 * where known, extra detail such as the distribution or service pack.
 */
public class OperatingSystemInfo
{
    /**
     * Built at class load from the JVM's os.* system properties; no extra detail.
     */
    public static final OperatingSystemInfo INFO = new OperatingSystemInfo(
            System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"), null);

    private final String name;
    private final String version;
    private final String architecture;
    private final String info;

    public OperatingSystemInfo(String name, String version, String architecture, String info)
    {
        // name, version and architecture must be non-null; for INFO, a missing os.* property would
        // fail class initialisation.
        this.name = Preconditions.checkNotNull(name, "name");
        this.version = Preconditions.checkNotNull(version, "version");
        this.architecture = Preconditions.checkNotNull(architecture, "architecture");
        // info may be null, meaning there is no extra detail.
        this.info = info;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public String getArchitecture()
    {
        return architecture;
    }

    /**
     * @return extra detail about the system, or {@code null} if there is none.
     */
    public String getInfo()
    {
        return info;
    }

    /**
     * @return a copy with the extra detail set.
     */
    public OperatingSystemInfo withInfo(String info)
    {
        // This object stays unchanged; all its fields are final.
        return new OperatingSystemInfo(name, version, architecture, info);
    }
}
