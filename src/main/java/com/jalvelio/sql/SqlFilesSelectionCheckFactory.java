/*
 * Spring component that builds SqlFilesSelectionCheck objects. It is built once with a string
 * resource, a tree path factory and the SQL model functions. Each createCheck call combines those
 * shared helpers with the caller's optional domain model and path resolver.
 */
package com.jalvelio.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.scan.SelectionModelUnions;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlFilesSelectionCheckFactory {
  private final StringResource strRes;
  private final TreePathFactory treePathFactory;
  private final SqlModelFunctions sqlModelFunctions;

  @Autowired
  public SqlFilesSelectionCheckFactory (StringResource strRes, TreePathFactory treePathFactory,
                                        SqlModelFunctions sqlModelFunctions) {
    this.strRes = strRes;
    this.treePathFactory = treePathFactory;
    this.sqlModelFunctions = sqlModelFunctions;
  }

  /**
   * Returns a new check on every call, each with its own SelectionModelUnions built from the same
   * string resource.
   */
  public SqlFilesSelectionCheck createCheck (Optional<SqlModel> domainModel, VssPathResolver vssPathResolver) {
    return new SqlFilesSelectionCheck(domainModel, vssPathResolver,
        treePathFactory, strRes, sqlModelFunctions, new SelectionModelUnions(strRes));
  }
}
