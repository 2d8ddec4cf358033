/*
 * Describes one script with an enabled flag, a command string and an abortOnError flag. Jackson
 * binds it through the annotated constructor. Equality and hashing use all three fields. When
 * serialised, NON_EMPTY drops a null or empty command.
 */
package com.jalvelio.dto.scripts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PreScriptModel implements Script {
    private final boolean enabled;
    private final String command;
    private final boolean abortOnError;

    /**
     * A missing abortOnError in the input arrives at the primitive parameter as false; the
     * defaultValue attribute states the same value.
     */
    @JsonCreator
    public PreScriptModel(@JsonProperty("enabled") final boolean enabled,
                          @JsonProperty("command") final String command,
                          @JsonProperty(value = "abortOnError", defaultValue = "false") final boolean abortOnError) {
        this.enabled = enabled;
        this.command = command;
        this.abortOnError = abortOnError;
    }

    @Override
    public String getCommand() {
        return command;
    }

    public boolean isAbortOnError() {
        return abortOnError;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // PreScriptModel.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PreScriptModel that = (PreScriptModel) o;
        return enabled == that.enabled && abortOnError == that.abortOnError && Objects.equals(command, that.command);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, command, abortOnError);
    }

    @Override
    public String toString() {
        return "PreScriptModel{" +
                "enabled=" + enabled +
                ", command='" + command + '\'' +
                ", abortOnError=" + abortOnError +
                '}';
    }
}
