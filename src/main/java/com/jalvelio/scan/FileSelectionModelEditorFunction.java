/*
 * Builds a layered selection model editor for the given volumes, optionally tied to an existing
 * model id.
 */
package com.jalvelio.scan;

import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;

import java.util.Optional;
import java.util.UUID;

public interface FileSelectionModelEditorFunction {
    BasicLayeredSelectionModelEditor apply(Optional<UUID> modelId, Iterable<Volume> volumes);
}
