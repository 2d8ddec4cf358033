/*
 * Spring component that turns a writer name into a tree path by delegating to the injected path
 * factory.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemStateTreePathUtil {

  private final TreePathFactory treePathFactory;

  @Autowired
  public SystemStateTreePathUtil(TreePathFactory treePathFactory) {
    this.treePathFactory = treePathFactory;
  }

  /**
   * Passes only the writer name to the factory, so this class adds no root or parent segments.
   */
  public TreePath getWriterPath(String writerName) {
    return treePathFactory.create(writerName);
  }
}
