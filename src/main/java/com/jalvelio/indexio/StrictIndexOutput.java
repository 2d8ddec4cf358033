/*
 * Checks that entries written to an index arrive in a well-formed nested order and forwards each
 * valid call unchanged to the wrapped output; any violation throws InvalidIndexFormatException
 * before the call is forwarded. A stack holds one NodeInfo per open node listing. A listing start
 * pushes one; nodes, items and links are checked against the top; a listing end marks the top; and
 * a node end pops it. Each node written under a listing must later be balanced by one nested
 * listing start, and the end of entries requires every listing to be closed.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrictIndexOutput
    implements IndexOutput
{
  private static final Logger LOGGER = LoggerFactory.getLogger(StrictIndexOutput.class);

  private final IndexOutput output;

  /**
   * Bookkeeping for one open listing: the nodes announced by writeNode, the child listings opened
   * while it was on top, and whether its listing end has been seen.
   */
  private static class NodeInfo
  {
    private final TreePath path;
    private int nodesStarted;
    private int nodesCompleted;
    private boolean nodeListingEndWritten;

    public NodeInfo(TreePath path)
    {
      this.path = path;
    }

    public TreePath getPath()
    {
      return path;
    }

    public int getNodesStarted()
    {
      return nodesStarted;
    }

    public void nodeStarted()
    {
      nodesStarted++;
    }

    public int getNodesCompleted()
    {
      return nodesCompleted;
    }

    public void nodeCompleted()
    {
      nodesCompleted++;
    }

    public boolean isNodeListingEndWritten()
    {
      return nodeListingEndWritten;
    }

    public void setNodeListingEndWritten(boolean written)
    {
      nodeListingEndWritten = written;
    }
  }

  /**
   * The last element is the innermost open listing; the stack is empty before the first listing
   * start and after the last node end.
   */
  private final List<NodeInfo> stack = Lists.newArrayList();

  /**
   * Kept only for trace logging.
   */
  private TreePath indexPath;

  public StrictIndexOutput(IndexOutput output)
  {
    this.output = output;
  }

  @Override
  public void writeHeader(IndexHeader header) throws IOException
  {
    LOGGER.trace("header {}", header.getIndexPath());
    indexPath = header.getIndexPath();
    output.writeHeader(header);
  }

  @Override
  public boolean isEmpty()
  {
    return output.isEmpty();
  }

  private String formatPath(TreePath path)
  {
    return path.getFullPath(Joiner.on(File.separatorChar));
  }

  /**
   * Throws when no listing is open, so a node, item, link or listing end that comes before any
   * listing start fails.
   */
  private NodeInfo head()
  {
    if (stack.isEmpty())
    {
      throw new InvalidIndexFormatException("missing node listing start");
    }

    return stack.get(stack.size() - 1);
  }

  /**
   * Applies the same empty check as head, so a node end with no open listing fails.
   */
  private NodeInfo pop()
  {
    if (stack.isEmpty())
    {
      throw new InvalidIndexFormatException("missing node listing start");
    }

    return stack.remove(stack.size() - 1);
  }

  @Override
  public void writeNodeListingStart(IndexNodeListingStartMarkerEntry entry) throws IOException
  {
    LOGGER.trace("node listing start {}", entry.getPath());
    // A nested listing counts as completing one node its parent announced; the top-level listing
    // has no parent to charge.
    if (!stack.isEmpty())
    {
      NodeInfo parentInfo = head();
      parentInfo.nodeCompleted();
      // Incremented before comparing: if the parent announced two nodes, a third child listing
      // makes completed 3 greater than started 2, and it fails.
      if (parentInfo.getNodesCompleted() > parentInfo.getNodesStarted())
      {
        throw new InvalidIndexFormatException("extra node listing '"
                                              + formatPath(entry.getPath())
                                              + "' for parent '"
                                              + formatPath(parentInfo.getPath())
                                              + "'");
      }
    }

    NodeInfo nodeInfo = new NodeInfo(entry.getPath());
    stack.add(nodeInfo);
    output.writeNodeListingStart(entry);
  }

  @Override
  public void writeNode(IndexNodeCommonEntry node) throws IOException
  {
    LOGGER.trace("node {}", node.getPath());
    // Parenthood is decided by TreePath.isParentOf on the path of the innermost open listing.
    NodeInfo parentInfo = head();
    if (!parentInfo.getPath().isParentOf(node.getPath()))
    {
      throw new InvalidIndexFormatException("invalid parent '"
                                            + formatPath(parentInfo.getPath())
                                            + "' for node '"
                                            + formatPath(node.getPath())
                                            + "'");
    }

    // Counted only after the check passes, so a rejected node leaves the counts unchanged.
    parentInfo.nodeStarted();
    output.writeNode(node);
  }

  @Override
  public void writeItem(IndexItemCommonEntry item) throws IOException
  {
    LOGGER.trace("item {}", item.getPath());
    // Items are checked like nodes but are not counted, since they open no listing.
    NodeInfo parentInfo = head();
    if (!parentInfo.getPath().isParentOf(item.getPath()))
    {
      throw new InvalidIndexFormatException("invalid parent '"
                                            + formatPath(parentInfo.getPath())
                                            + "' for item '"
                                            + formatPath(item.getPath())
                                            + "'");
    }
    output.writeItem(item);
  }

  @Override
  public void writeLink(IndexLinkCommonEntry link) throws IOException
  {
    LOGGER.trace("link {}", link.getPath());
    // Links, like items, open no listing, so they are checked but not counted.
    NodeInfo parentInfo = head();
    if (!parentInfo.getPath().isParentOf(link.getPath()))
    {
      throw new InvalidIndexFormatException("invalid parent '"
                                            + formatPath(parentInfo.getPath())
                                            + "' for link '"
                                            + formatPath(link.getPath())
                                            + "'");
    }

    output.writeLink(link);
  }

  @Override
  public void writeNodeListingEnd() throws IOException
  {
    // Marks the top listing without popping it; that listing stays open until writeNodeEnd.
    NodeInfo nodeInfo = head();
    LOGGER.trace("node listing end {}", nodeInfo.getPath());
    if (nodeInfo.isNodeListingEndWritten())
    {
      throw new InvalidIndexFormatException("duplicate node listing end for '" + formatPath(nodeInfo.getPath()) + "'");
    }

    nodeInfo.setNodeListingEndWritten(true);
    output.writeNodeListingEnd();
  }

  @Override
  public void writeNodeEnd() throws IOException
  {
    // Pops before validating, so if a check fails the listing is already gone from the stack.
    NodeInfo nodeInfo = pop();
    LOGGER.trace("node end {}", nodeInfo.getPath());
    if (!nodeInfo.isNodeListingEndWritten())
    {
      throw new InvalidIndexFormatException("missing node listing end");
    }

    // Example: listing /a announced node /a/b (started 1), but no nested listing followed
    // (completed 0), so this throws.
    if (nodeInfo.getNodesStarted() != nodeInfo.getNodesCompleted())
    {
      throw new InvalidIndexFormatException("missing node listing for parent '"
                                            + formatPath(nodeInfo.getPath())
                                            + "'");
    }
    output.writeNodeEnd();
  }

  @Override
  public void writeEndOfEntries() throws IOException
  {
    LOGGER.trace("end of entries {}", indexPath);
    // Any listing still open means a writeNodeEnd is missing.
    if (!stack.isEmpty())
    {
      throw new InvalidIndexFormatException("missing node end");
    }

    output.writeEndOfEntries();
  }

  @Override
  public void writeFooter(IndexFooter footer) throws IOException
  {
    // Footer and close are forwarded without checks.
    LOGGER.trace("footer {}", indexPath);
    output.writeFooter(footer);
  }

  @Override
  public void close() throws IOException
  {
    LOGGER.trace("close {}", indexPath);
    output.close();
  }
}
