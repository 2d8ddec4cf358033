/*
 * Tri-state selection of a root node, with unselected between excluded and included.
 */
package com.jalvelio.service.sql;

public enum RootNodeState {
  EXCLUDED,
  UNSELECTED,
  INCLUDED
}
