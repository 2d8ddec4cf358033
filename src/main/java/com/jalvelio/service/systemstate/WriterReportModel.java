/*
 * Read-only holder for a writer as shown in a report: name, path, an error flag with error text,
 * and components. It is filled once by the package-private constructor and exposed only through
 * getters.
 */
package com.jalvelio.service.systemstate;

import java.util.List;

public class WriterReportModel {

    private final String name;
    private final WriterPath path;
    private final boolean errorPresent;
    private final String error;
    private final List<Component> components;

    /**
     * The errorIsPresent flag and the error text are stored independently; nothing here ties one
     * to the other.
     */
    WriterReportModel(String name, WriterPath path, boolean errorIsPresent, String error, List<Component> components) {
        this.name = name;
        this.path = path;
        this.errorPresent = errorIsPresent;
        this.error = error;
        this.components = components;
    }

    public String getName() {
        return name;
    }

    public WriterPath getPath() {
        return path;
    }

    public boolean isErrorPresent() {
        return errorPresent;
    }

    public String getError() {
        return error;
    }

    public List<Component> getComponents() {
        return components;
    }
}
