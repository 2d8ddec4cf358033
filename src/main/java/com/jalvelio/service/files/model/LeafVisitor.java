/*
 * One visit overload per concrete leaf class; each leaf's accept calls the overload for its own
 * class.
 */
package com.jalvelio.service.files.model;

public interface LeafVisitor {

  void visit(LeafItem leafItem);

  void visit(LeafNode leafNode);

  void visit(LeafLocalVolume leafLocalVolume);

  void visit(LeafSpecialVolume leafSpecialVolume);

  void visit(LeafNetworkVolume leafNetworkVolume);
}
