/*
 * Writes a fixed set of startup diagnostics to a logger that the caller supplies: a localized
 * start line, the jar's long version, selected JVM system properties, operating system details and
 * the JVM's input arguments. Each detail line goes through format, so names line up in a column of
 * fixed width. The logger keeps only the string resource and the application name, so one instance
 * can log several ApplicationInfo objects.
 */
package com.jalvelio.shared.app;

import com.jalvelio.common.StringResource;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import org.slf4j.Logger;

/**
 * Prints information about the running application.
 *
 * This information is logged using the supplied logger that is included in method calls.
 */
public class ApplicationInfoLogger {
    /**
     * Width that each name plus its ": " separator is padded to; longer names are left as they are
     * and push the value to the right.
     */
    private static final int NAME_COLUMN_WIDTH = 25;

    private final StringResource strRes;
    private final String applicationName;

    public ApplicationInfoLogger(StringResource strRes, String applicationName) {
        this.strRes = strRes;
        this.applicationName = applicationName;
    }

    private String format(String name, String value) {
        // For example "os.name" becomes "os.name: " plus 16 spaces, so every value starts at
        // column 26. A missing property arrives as null and prints as "null".
        return Strings.padEnd(name + ": ", NAME_COLUMN_WIDTH, ' ') + value;
    }

    public void log(Logger logger, ApplicationInfo applicationInfo) {
        // The start message takes edition, application name and branch as its three arguments, in
        // that order.
        logger.info(
                strRes.format(
                        "application.started",
                        new Object[]{
                                applicationInfo.getClientEdition(),
                                applicationName,
                                applicationInfo.getClientBranch()}));
        // The jar name itself is the label for the long version.
        logger.info(format(applicationInfo.getJarName(), applicationInfo.getLongClientVersion()));
        logger.info(format("user.dir", System.getProperty("user.dir")));
        logger.info(format("user.name", System.getProperty("user.name")));
        logger.info(format("user.home", System.getProperty("user.home")));
        logger.info(format("os.name", System.getProperty("os.name")));
        logger.info(format("java.runtime.name", System.getProperty("java.runtime.name")));
        logger.info(format("java.vm.name", System.getProperty("java.vm.name")));
        logger.info(format("java.home", System.getProperty("java.home")));
        logger.info(format("java.ext.dirs", System.getProperty("java.ext.dirs")));
        logger.info(format("java.version", System.getProperty("java.version")));
        logger.info(format("java.vm.info", System.getProperty("java.vm.info")));
        logger.info(format("java.vm.vendor", System.getProperty("java.vm.vendor")));
        logger.info(format("file.encoding", System.getProperty("file.encoding")));
        logger.info(format("sun.jnu.encoding", System.getProperty("sun.jnu.encoding")));

        OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();
        logger.info(format("Available Processors", Integer.toString(operatingSystemBean.getAvailableProcessors())));
        logger.info(format("OS Architecture", operatingSystemBean.getArch()));
        logger.info(format("OS Version", operatingSystemBean.getVersion()));

        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        logger.info(format("VM Instance Name", runtimeBean.getName()));
        // Arguments are shown comma-separated in brackets, e.g. "[-Xmx512m,
        // -Dfile.encoding=UTF-8]", and as "[]" when there are none.
        String cmdlineArgs = "[" + Joiner.on(", ").join(runtimeBean.getInputArguments()) + "]";
        logger.info(format("Command line arguments", cmdlineArgs));
    }
}
