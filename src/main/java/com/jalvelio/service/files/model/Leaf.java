/*
 * The common contract for listing entries, each with a name, a type and visitor dispatch. Type
 * declaration order sets the tie-break in LeafComparator. State and Error each carry a lower-case
 * key that value() returns.
 */
package com.jalvelio.service.files.model;

public interface Leaf {

  /**
   * Declaration order matters: on equal names, LeafComparator sorts by this ordinal.
   */
  enum Type {
    SPECIAL,
    LOCAL,
    NETWORK,
    NODE,
    ITEM
  }

  enum State {

    UNCHANGED("unchanged"),
    ADDED("added"),
    META_CHANGED("meta_changed"),
    DATA_CHANGED("data_changed");

    private final String key;

    State(String key) {
      this.key = key;
    }

    /**
     * @return the State key.
     */
    public String value() {
      return key;
    }
  }

  enum Error {

    OFFLINE("offline"),
    SCAN_ERROR("scan_error"),
    META_ERROR("meta_error"),
    PROCESS_ERROR("process_error"),
    PROCESS_FATAL("process_fatal"),
    SERVER_FATAL("server_fatal"),
    LOGICAL("logical");

    private final String key;

    Error(String key) {
      this.key = key;
    }

    /**
     * @return the Error key.
     */
    public String value() {
      return key;
    }
  }


  String getName();

  Type getType();

  /**
   * Each implementation calls the visitor overload for its own class, which is how FilesModelIO
   * picks the DTO type.
   */
  void accept(LeafVisitor leafVisitor);
}
