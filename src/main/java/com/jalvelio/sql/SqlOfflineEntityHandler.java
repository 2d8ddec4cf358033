/*
 * Callback contract for SqlOfflineEntityCalculator, with one method per level at which a selected
 * database can be found missing: writer, server, instance or database. Two factory methods build
 * handlers. fromList forwards each call to all listed handlers in iteration order. onOfflineWriter
 * adapts a Runnable that runs only on the writer callback.
 */
package com.jalvelio.sql;

interface SqlOfflineEntityHandler {
  void offlineWriter(Iterable<SqlDatabasePath> databases);
  void offlineServer(SqlServerPath serverPath, Iterable<SqlDatabasePath> databases);
  void offlineInstance(SqlInstancePath instancePath, Iterable<SqlDatabasePath> databases);
  void offlineDatabase(SqlDatabasePath databasePath);

  /**
   * The iterable is held by reference, so each callback loops over whatever it contains at the
   * time of the call.
   */
  public static SqlOfflineEntityHandler fromList(Iterable<SqlOfflineEntityHandler> handlers) {
    return new SqlOfflineEntityHandler() {
      @Override
      public void offlineWriter(Iterable<SqlDatabasePath> databases) {
        for (SqlOfflineEntityHandler handler : handlers) {
          handler.offlineWriter(databases);
        }
      }

      @Override
      public void offlineServer(SqlServerPath serverPath, Iterable<SqlDatabasePath> databases) {
        for (SqlOfflineEntityHandler handler : handlers) {
          handler.offlineServer(serverPath, databases);
        }
      }

      @Override
      public void offlineInstance(SqlInstancePath instancePath, Iterable<SqlDatabasePath> databases) {
        for (SqlOfflineEntityHandler handler : handlers) {
          handler.offlineInstance(instancePath, databases);
        }
      }

      @Override
      public void offlineDatabase(SqlDatabasePath databasePath) {
        for (SqlOfflineEntityHandler handler : handlers) {
          handler.offlineDatabase(databasePath);
        }
      }

    };
  }

  /**
   * The database paths passed to offlineWriter are ignored, and the other three callbacks do
   * nothing.
   */
  public static SqlOfflineEntityHandler onOfflineWriter(Runnable handler) {
    return new SqlOfflineEntityHandler() {
      @Override
      public void offlineWriter(Iterable<SqlDatabasePath> databases) {
        handler.run();
      }

      @Override
      public void offlineServer(SqlServerPath serverPath, Iterable<SqlDatabasePath> databases) {

      }

      @Override
      public void offlineInstance(SqlInstancePath instancePath, Iterable<SqlDatabasePath> databases) {

      }

      @Override
      public void offlineDatabase(SqlDatabasePath databasePath) {

      }
    };
  }

}
