/*
 * Pairs an optional backup ScriptTaskModel with a script directory path. Jackson binds both
 * through the annotated constructor. Equality and hashing use both fields. When serialised,
 * NON_EMPTY leaves out a null or empty path.
 */
package com.jalvelio.dto.scripts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ScriptsModel {
    private final Optional<ScriptTaskModel> backup;
    private final String scriptDirectoryPath;

    @JsonCreator
    public ScriptsModel(@JsonProperty("backup") final Optional<ScriptTaskModel> backup,
                        @JsonProperty("scriptDirectoryPath") final String scriptDirectoryPath) {
        // Both values are stored as passed, so a null backup or path stays null here.
        this.backup = backup;
        this.scriptDirectoryPath = scriptDirectoryPath;
    }

    public Optional<ScriptTaskModel> getBackup() {
        return backup;
    }

    public String getScriptDirectoryPath() {
        return scriptDirectoryPath;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a ScriptsModel.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ScriptsModel that = (ScriptsModel) o;
        // Optional.equals compares the wrapped ScriptTaskModel, so equality follows that class's
        // slot-by-slot comparison.
        return Objects.equals(backup, that.backup) && Objects.equals(scriptDirectoryPath, that.scriptDirectoryPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(backup, scriptDirectoryPath);
    }

    @Override
    public String toString() {
        return "ScriptsModel{" +
                "backup=" + backup +
                ", scriptDirectoryPath='" + scriptDirectoryPath + '\'' +
                '}';
    }
}
