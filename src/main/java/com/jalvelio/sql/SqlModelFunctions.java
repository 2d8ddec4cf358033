/*
 * Declares operations to store a SqlModel at a path, serialize it to bytes, copy models or server
 * lists, and build new models.
 */
package com.jalvelio.sql;

import com.jalvelio.selection.basic.BasicSelectionModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface SqlModelFunctions {

  void store (SqlModel model, Path modelPath) throws IOException;

  byte[] toBytes (SqlModel model) throws IOException;

  SqlModel copyModel(SqlModel model);

  List<Server> copy (Iterable<Server> servers);

  SqlModel createModel(List<Server> servers);

  SqlModel createModel(String hostName, Iterable<Server> servers,
                       BasicSelectionModel selectionModel);
}
