/*
 * Builds a SelectionSpec from three layered editors: writer selection, ignore-last-modified and
 * mandatory patching. It starts from fresh editors, folds in the editors each size service returns
 * for the shared issue handler, and builds each of the three into one part of the spec.
 */
package com.jalvelio.service.size;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.vss.scan.SelectionSpecFactory;

import java.util.List;

/**
 * Creates the selection spec used for selection size estimations by merging the VSS writer editors of all size services.
 */
public class SizeSelectionSpecFactory implements SelectionSpecFactory {

  private final List<VssSizeService> services;
  private final IssueHandler issueHandler;

  public SizeSelectionSpecFactory(List<VssSizeService> services, IssueHandler issueHandler) {
    this.services = services;
    this.issueHandler = issueHandler;
  }

  @Override
  public SelectionSpec createSpec() {
    // These fresh editors are the identity of the reduce below, so an empty services list still
    // yields a spec built from these three editors alone.
    var writerSelectionModelEditor = new BasicLayeredSelectionModelEditor();
    var ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
    var mandatoryPatchingEditor = new BasicLayeredSelectionModelEditor();
    VssWriterEditors identityWriterEditor =
        new VssWriterEditors(
            writerSelectionModelEditor, ignoreLastModifiedEditor, mandatoryPatchingEditor);
    // Merging runs left to right from the identity, so with services A and B the result is
    // identity.merge(A).merge(B).
    VssWriterEditors writerEditor =
        services.stream()
            .map(s -> s.getVssWriterEditors(issueHandler))
            .reduce(identityWriterEditor, VssWriterEditors::merge);

    // Argument order follows the editor roles: writer selection model first, then
    // ignore-last-modified, then mandatory patching.
    return new BasicSelectionSpec(
        writerEditor.getVssWriterSelectionModelEditor().build(),
        writerEditor.getIgnoreLastModifiedEditor().build(),
        writerEditor.getMandatoryPatchingEditor().build());
  }
}
