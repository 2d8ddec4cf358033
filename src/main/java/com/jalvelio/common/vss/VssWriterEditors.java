package com.jalvelio.common.vss;

import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.google.common.base.Preconditions;

/**
 * The three selections a VSS feature contributes to a backup or size run: the writer files to
 * select, the files whose last-modified time must be ignored, and the files that must always be
 * patched.
 */
public class VssWriterEditors {
    /**
     * All three editors are non-null; the constructor enforces it.
     */
    private final BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor;
    private final BasicLayeredSelectionModelEditor ignoreLastModifiedEditor;
    private final BasicLayeredSelectionModelEditor mandatoryPatchingEditor;

    public VssWriterEditors(BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor,
                            BasicLayeredSelectionModelEditor ignoreLastModifiedEditor,
                            BasicLayeredSelectionModelEditor mandatoryPatchingEditor) {
        // Nulls are rejected here, so the getters and merge never meet a null editor.
        this.vssWriterSelectionModelEditor = Preconditions.checkNotNull(vssWriterSelectionModelEditor);
        this.ignoreLastModifiedEditor = Preconditions.checkNotNull(ignoreLastModifiedEditor);
        this.mandatoryPatchingEditor = Preconditions.checkNotNull(mandatoryPatchingEditor);
    }

    /**
     * The getters return the held editors themselves, not copies, so edits through them change
     * this object.
     */
    public BasicLayeredSelectionModelEditor getVssWriterSelectionModelEditor() {
        return vssWriterSelectionModelEditor;
    }

    public BasicLayeredSelectionModelEditor getIgnoreLastModifiedEditor() {
        return ignoreLastModifiedEditor;
    }

    public BasicLayeredSelectionModelEditor getMandatoryPatchingEditor() {
        return mandatoryPatchingEditor;
    }

    /**
     * Merges each of the three editors with its counterpart; neither operand is changed.
     *
     * @param that the editors to merge with these
     * @return new editors holding the selections of both
     */
    public VssWriterEditors merge(VssWriterEditors that) {
        // Each editor is merged only with the editor of the same role in the other object;
        // swapping arguments would, for example, put files whose last-modified time is ignored
        // into the writer selection.
        return new VssWriterEditors(
                vssWriterSelectionModelEditor.merge(that.vssWriterSelectionModelEditor),
                ignoreLastModifiedEditor.merge(that.ignoreLastModifiedEditor),
                mandatoryPatchingEditor.merge(that.mandatoryPatchingEditor));
    }
}
