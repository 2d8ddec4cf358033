/*
 * Immutable JSON value holding two optional GUI settings, a memory amount and a password-lock
 * flag, bound through the annotated constructor. Both fields are boxed and may be null, and the
 * NON_EMPTY rule leaves null fields out of the written JSON, so a reader of the output must treat
 * a missing key as null.
 */
package com.jalvelio.dto.tray;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class GuiSettingsDto {

    private final Integer memory;
    private final Boolean passwordLocked;

    @JsonCreator
    public GuiSettingsDto(
            @JsonProperty("memory") Integer memory,
            @JsonProperty("passwordLocked") Boolean passwordLocked
    ) {
        this.memory = memory;
        this.passwordLocked = passwordLocked;
    }

    public Integer getMemory() {
        return memory;
    }

    /**
     * Returns the boxed flag, which can be null; unboxing it straight into a boolean would throw
     * NullPointerException.
     */
    public Boolean isPasswordLocked() {
        return passwordLocked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        GuiSettingsDto that = (GuiSettingsDto) o;
        return Objects.equals(memory, that.memory) &&
                Objects.equals(passwordLocked, that.passwordLocked);
    }

    @Override
    public int hashCode() {
        return Objects.hash(memory, passwordLocked);
    }

    @Override
    public String toString() {
        return "GuiSettingsDto{" +
                "memory=" + memory +
                ", passwordLocked=" + passwordLocked +
                '}';
    }
}
