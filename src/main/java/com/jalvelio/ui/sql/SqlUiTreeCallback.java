/*
 * Change notifications that tree entries send so the Swing tree model can fire matching events.
 */
package com.jalvelio.ui.sql;

interface SqlUiTreeCallback {

  void onStateChanged(SqlUiTreeEntry entry);

  void onChildInserted(SqlUiTreeEntry entry, int index, SqlUiTreeEntry child);

  void onChildRemoved(SqlUiTreeEntry entry, int index);

  void onStructureChanged(SqlUiTreeEntry entry);
}
