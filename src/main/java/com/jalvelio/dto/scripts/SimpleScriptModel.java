/*
 * A script with only an enabled flag and a command. It is the type of every ScriptTaskModel slot
 * except pre. Jackson binds it through the annotated constructor. Equality and hashing use both
 * fields.
 */
package com.jalvelio.dto.scripts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SimpleScriptModel implements Script {

    private final boolean enabled;
    private final String command;

    @JsonCreator
    public SimpleScriptModel(@JsonProperty("enabled") final boolean enabled,
                             @JsonProperty("command") final String command) {
        this.enabled = enabled;
        // The command is stored as given, with no check for null or blank text.
        this.command = command;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance, or a PreScriptModel with the same fields,
        // never equals this object.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SimpleScriptModel that = (SimpleScriptModel) o;
        return enabled == that.enabled && Objects.equals(command, that.command);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, command);
    }

    @Override
    public String toString() {
        return "SimpleScriptModel{" +
                "enabled=" + enabled +
                ", command='" + command + '\'' +
                '}';
    }
}
