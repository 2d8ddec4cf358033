/*
 * Holds the four lists of macOS exclusion paths taken from the exclusion plist: whole paths,
 * directories whose contents are excluded, directories whose files are excluded, and paths
 * relative to each user home. The no-argument constructor gives four empty lists, which the
 * builder returns when the spec cannot be read. Getters hand back the stored lists as given, with
 * no copying.
 */
package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.treepath.TreePath;

import java.util.Collections;
import java.util.List;

public class OsxSystemExclusionModel {

  private List<TreePath> pathsExcluded;

  private List<TreePath> contentsExcluded;

  private List<TreePath> fileContentsExcluded;

  private List<TreePath> userPathsExcluded;

  public OsxSystemExclusionModel(List<TreePath> pathsExcluded, List<TreePath> contentsExcluded,
      List<TreePath> fileContentsExcluded, List<TreePath> userPathsExcluded) {
    this.pathsExcluded = pathsExcluded;
    this.contentsExcluded = contentsExcluded;
    this.fileContentsExcluded = fileContentsExcluded;
    this.userPathsExcluded = userPathsExcluded;
  }

  public OsxSystemExclusionModel() {
    this.pathsExcluded = Collections.emptyList();
    this.contentsExcluded = Collections.emptyList();
    this.fileContentsExcluded = Collections.emptyList();
    this.userPathsExcluded = Collections.emptyList();
  }

  public List<TreePath> getPathsExcluded() {
    return pathsExcluded;
  }

  public List<TreePath> getContentsExcluded() {
    return contentsExcluded;
  }

  public List<TreePath> getFileContentsExcluded() {
    return fileContentsExcluded;
  }

  public List<TreePath> getUserPathsExcluded() {
    return userPathsExcluded;
  }
}
