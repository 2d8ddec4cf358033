/*
 * Turns a FilesModel into a DTO Node tree: an unnamed root, then a chain with one node per path
 * element, and the converted children attached to the last node. Each internal leaf is mapped by a
 * LeafVisitor that builds the matching DTO leaf. State and error enums are translated constant by
 * constant, and an absent state or error becomes null in the DTO.
 */
package com.jalvelio.service.files.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.files.LeafMount;
import com.jalvelio.dto.files.Node;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Optional;
import java.util.OptionalInt;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts the internal file model to DTOs. Each leaf conversion uses its own LeafConverter, since
 * the converter holds per-call state.
 */
@Component
public class FilesModelIO {

  private final TreePathFactory treePathFactory;


  /**
   * Ctor.
   */
  @Autowired
  public FilesModelIO(TreePathFactory treePathFactory) {
    this.treePathFactory = treePathFactory;
  }


  /**
   * Converts the file model to DTO.
   *
   * @param filesModel the file model to convert.
   * @return the DTO file model.
   */
  public Node convert(FilesModel filesModel) {

    TreePath path = treePathFactory.create(filesModel.getPath());
    // The root has a null name and stands above the first path element.
    Node rootNode = new Node(null, null, Lists.newArrayList());
    Node lastNode = rootNode;

    // Example: path a/b gives root, then a, then b, with the children added to b. An empty path
    // adds the children directly to the root.
    for (int i = 0; i < path.getElementCount(); i++) {
      TreePath subPath = path.subPath(0, i + 1);
      Node node = new Node(subPath.getName(), null, Lists.newArrayList());
      lastNode.setNode(node);
      lastNode = node;
    }
    Collection<Leaf> children = filesModel.getChildren();
    // Copied into a variable that is not reassigned so the lambda below can capture it, because
    // lastNode changes in the loop.
    Node node = lastNode;
    children.forEach(child -> node.getChildren().add(this.convert(child)));

    return rootNode;
  }

  /**
   * A converter is created per call, and its result is read right after accept.
   */
  private com.jalvelio.dto.files.Leaf convert(Leaf leaf) {
    LeafConverter leafConverter = new LeafConverter();
    leaf.accept(leafConverter);
    return leafConverter.getLeaf();
  }

  private static com.jalvelio.dto.files.Leaf.State convert(Leaf.State state) {

    // Callers pass only values taken out of a present Optional, so this switch never sees null.
    switch (state) {
      case UNCHANGED:
        return com.jalvelio.dto.files.Leaf.State.UNCHANGED;
      case ADDED:
        return com.jalvelio.dto.files.Leaf.State.ADDED;
      case META_CHANGED:
        return com.jalvelio.dto.files.Leaf.State.META_CHANGED;
      case DATA_CHANGED:
        return com.jalvelio.dto.files.Leaf.State.DATA_CHANGED;
      // Reached only if Leaf.State gains a constant not listed here.
      default:
        throw new IllegalStateException("Unexpected state type: " + state);
    }
  }

  private static com.jalvelio.dto.files.Leaf.Error convert(Leaf.Error error) {

    switch (error) {
      case OFFLINE:
        return com.jalvelio.dto.files.Leaf.Error.OFFLINE;
      case SCAN_ERROR:
        return com.jalvelio.dto.files.Leaf.Error.SCAN_ERROR;
      case META_ERROR:
        return com.jalvelio.dto.files.Leaf.Error.META_ERROR;
      case PROCESS_ERROR:
        return com.jalvelio.dto.files.Leaf.Error.PROCESS_ERROR;
      case PROCESS_FATAL:
        return com.jalvelio.dto.files.Leaf.Error.PROCESS_FATAL;
      case SERVER_FATAL:
        return com.jalvelio.dto.files.Leaf.Error.SERVER_FATAL;
      case LOGICAL:
        return com.jalvelio.dto.files.Leaf.Error.LOGICAL;
      default:
        // Reached only if Leaf.Error gains a constant not listed here.
        throw new IllegalStateException("Unexpected error type: " + error);
    }
  }

  /**
   * Stores the last converted DTO leaf in a field, so each instance serves one conversion and is
   * read right after accept.
   */
  private static class LeafConverter implements LeafVisitor {
    com.jalvelio.dto.files.Leaf leaf;

    public com.jalvelio.dto.files.Leaf getLeaf() {
      return leaf;
    }

    @Override
    public void visit(LeafItem leafItem) {
      // The item's link flag, size and timestamps pass through unchanged; a missing state or error
      // becomes null.
      leaf = new com.jalvelio.dto.files.LeafItem(
          leafItem.getName(),
          leafItem.isLink(),
          leafItem.getSize(),
          leafItem.getLastModified(),
          leafItem.getLastAccessed(),
          leafItem.getState().map(FilesModelIO::convert).orElse(null),
          leafItem.getError().map(FilesModelIO::convert).orElse(null));
    }

    @Override
    public void visit(LeafNode leafNode) {

      Optional<Leaf.Error> optionalError = leafNode.getError();
      com.jalvelio.dto.files.Leaf.Error error = optionalError.isPresent()
          ? FilesModelIO.convert(optionalError.get())
          : null;

      // NORMAL and LINK differ only in the link flag. MOUNT becomes a LeafMount, which has no link
      // flag.
      switch (leafNode.getVariant()) {
        case NORMAL:
          leaf = new com.jalvelio.dto.files.LeafNode(
              OptionalInt.empty(),
              leafNode.getName(),
              false,
              leafNode.getLastModified(),
              leafNode.getLastAccessed(),
              error);
          break;
        case LINK:
          leaf = new com.jalvelio.dto.files.LeafNode(OptionalInt.empty(),
              leafNode.getName(),
              true,
              leafNode.getLastModified(),
              leafNode.getLastAccessed(),
              error);
          break;
        case MOUNT:
          leaf = new LeafMount(
              leafNode.getName(),
              leafNode.getLastModified(),
              leafNode.getLastAccessed(),
              error);
          break;
        default:
          // Reached only if LeafNode.Variant gains a constant not listed here.
          throw new IllegalStateException("unknown node variant: " + leafNode.getVariant());
      }
    }

    @Override
    public void visit(LeafLocalVolume leafLocalVolume) {

      Optional<Leaf.Error> optionalError = leafLocalVolume.getError();
      com.jalvelio.dto.files.Leaf.Error error = optionalError.isPresent()
          ? FilesModelIO.convert(optionalError.get())
          : null;

      // A missing file-system or bus type is passed to the DTO as null.
      leaf = new com.jalvelio.dto.files.LeafLocalVolume(
          leafLocalVolume.getName(),
          leafLocalVolume.getFileSystemType().orElse(null),
          leafLocalVolume.getBusType().orElse(null),
          error);
    }

    @Override
    public void visit(LeafSpecialVolume leafSpecialVolume) {

      Optional<Leaf.Error> optionalError = leafSpecialVolume.getError();
      com.jalvelio.dto.files.Leaf.Error error = optionalError.isPresent()
          ? FilesModelIO.convert(optionalError.get())
          : null;

      // Only the name and error are carried over for special volumes.
      leaf = new com.jalvelio.dto.files.LeafSpecialVolume(leafSpecialVolume.getName(), error);
    }

    @Override
    public void visit(LeafNetworkVolume leafNetworkVolume) {

      Optional<Leaf.Error> optionalError = leafNetworkVolume.getError();
      com.jalvelio.dto.files.Leaf.Error error = optionalError.isPresent()
          ? FilesModelIO.convert(optionalError.get())
          : null;

      // Only the name and error are carried over for network volumes.
      leaf = new com.jalvelio.dto.files.LeafNetworkVolume(leafNetworkVolume.getName(), error);
    }

  }

}
