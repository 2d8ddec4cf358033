/*
 * Supplies the files to load for a content set, keyed by content kind.
 */
package com.jalvelio.service.selectionmodel;

import java.io.File;
import java.util.Map;

public interface SelectionModelEditorFileSet {

    Map<ContentSetKey, File> getFileSet();
}
