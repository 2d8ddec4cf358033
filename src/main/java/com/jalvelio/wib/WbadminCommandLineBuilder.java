/*
 * Builds the argument array for a wbadmin start backup command from a backup type, a VSS type and
 * a target, each set through chained setters that return this builder. All three must be set
 * before build, which otherwise throws NullPointerException from checkNotNull. The array always
 * starts with wbadmin start backup, then the type flags, the optional VSS flag, -quiet and the
 * target.
 */
package com.jalvelio.wib;

import com.jalvelio.shared.settings.WibTypeSetting;
import com.jalvelio.shared.settings.WibVssTypeSetting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class WbadminCommandLineBuilder
{
    private WibTypeSetting.WibType type;

    private WibVssTypeSetting.VssType vssType;

    private String target;

    public WbadminCommandLineBuilder setType(WibTypeSetting.WibType type)
    {
        this.type = type;
        return this;
    }


    public WbadminCommandLineBuilder setVssType(WibVssTypeSetting.VssType vssType)
    {
        this.vssType = vssType;
        return this;
    }


    public WbadminCommandLineBuilder setTarget(String target)
    {
        this.target = target;
        return this;
    }


    /**
     * Type NONE throws IllegalArgumentException. Example: ALL_CRITICAL, COPY and target E: give
     * wbadmin start backup -systemState -allCritical -vssCopy -quiet -backupTarget:E: as separate
     * array elements.
     */
    public String[] build()
    {
        Preconditions.checkNotNull(this.type);
        Preconditions.checkNotNull(this.vssType);
        Preconditions.checkNotNull(this.target);

        List<String> args = new ArrayList<String>();

        args.add("wbadmin");
        args.add("start");
        args.add("backup");

        switch (this.type)
        {
            case NONE:
                throw new IllegalArgumentException();

            case SYSTEM_STATE:
                args.add("-systemState");
                break;

            case ALL_CRITICAL:
                args.add("-systemState");
                args.add("-allCritical");
                break;

            default:
                throw new AssertionError(this.type + " not implemented");
        }

        switch (this.vssType)
        {
            // DEFAULT adds no VSS flag, so wbadmin's own VSS choice applies.
            case DEFAULT:
                // nothing
                break;

            case FULL:
                args.add("-vssFull");
                break;

            case COPY:
                args.add("-vssCopy");
                break;

            default:
                throw new AssertionError(this.type + " not implemented");
        }

        args.add("-quiet");

        // The target is joined to its flag with a colon in a single element, not passed as a
        // separate argument.
        args.add("-backupTarget:" + this.target);

        return args.toArray(new String[args.size()]);
    }
}
