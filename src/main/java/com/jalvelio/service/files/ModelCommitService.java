package com.jalvelio.service.files;

import java.io.IOException;

/**
 * Implementing classes have the ability to commit (i.e. save) the model.
 */
public interface ModelCommitService {

  /**
   * Call to commit (i.e. save) the model.
   *
   * @throws IOException when an I/O error occurs.
   */
  void commit() throws IOException;
}
