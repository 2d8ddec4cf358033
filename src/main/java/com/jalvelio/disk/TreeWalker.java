/*
 * Walks the tree below a container entry depth first and yields scan entries lazily through an
 * iterator. Each container's listing is read through the TreeEntrySystem into a list from the
 * ScanEntryListProvider, framed by listing start and end markers, and sorted if requested. Nodes
 * returned from a listing are stacked and listed after it, and each container's node end marker
 * comes after all of its descendants. Every produced entry must pass the filter, cancellation cuts
 * listings short, and an I/O failure becomes a ScanError entry instead of an exception.
 */
package com.jalvelio.disk;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.cache.ScanEntryListProvider;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Depth-first tree walker.
 */
@SuppressWarnings("UseOfIteratorClass")
public class TreeWalker implements Iterable<ScanEntry> {
  private final ScanEntryListProvider scanEntryListProvider;
  private final TreeEntrySystem treeEntrySystem;
  private final ScanContainerEntry root;
  private final BooleanScanEntryVisitor filter;
  private final CancellationToken cancellationToken;
  private final boolean sorted;

  TreeWalker(
      ScanEntryListProvider scanEntryListProvider,
      TreeEntrySystem treeEntrySystem,
      CancellationToken cancellationToken,
      ScanContainerEntry root,
      BooleanScanEntryVisitor filter,
      boolean sorted
  ) {
    Preconditions.checkNotNull(scanEntryListProvider, "scanEntryListProvider may not be null");
    Preconditions.checkNotNull(treeEntrySystem, "treeEntrySystem may not be null");
    Preconditions.checkNotNull(cancellationToken, "cancellationToken may not be null");
    Preconditions.checkNotNull(root, "root may not be null");
    Preconditions.checkNotNull(filter, "filter may not be null");
    this.scanEntryListProvider = scanEntryListProvider;
    this.treeEntrySystem = treeEntrySystem;
    this.cancellationToken = cancellationToken;
    this.root = root;
    this.filter = filter;
    this.sorted = sorted;
  }

  @SuppressWarnings("NullableProblems")
  @Override
  @Nonnull
  public Iterator<ScanEntry> iterator() {
    return new TreeWalkerIterator(
        this.scanEntryListProvider,
        this.cancellationToken,
        this.root,
        this.treeEntrySystem,
        this.filter,
        this.sorted
    );
  }

  private static class TreeWalkerIterator implements Iterator<ScanEntry> {
    private final ScanEntryListProvider scanEntryListProvider;
    private final CancellationToken cancellationToken;
    private final TreeEntrySystem treeEntrySystem;
    /**
     * Paired with stackedListings, with one push to each per frame: true means "read this
     * container's listing" and false means "emit its node end marker".
     */
    private final Deque<Boolean> stackedTraversal = new ArrayDeque<>();
    private final Deque<ScanContainerEntry> stackedListings = new ArrayDeque<>();
    /**
     * Nodes already handed out from the current listing, held until that listing runs out so they
     * can be stacked for descent.
     */
    private final ArrayList<ScanNode> currentListings = new ArrayList<>();
    private Iterator<ScanEntry> currentIterator = Collections.emptyIterator();
    private ScanEntry currentEntry;
    /**
     * True when currentEntry has been consumed or not yet computed, so repeated hasNext calls do
     * not skip entries.
     */
    private boolean prepNext = true;
    private final boolean sorted;
    private final BooleanScanEntryVisitor filter;

    private TreeWalkerIterator(
        ScanEntryListProvider scanEntryListProvider,
        CancellationToken cancellationToken,
        @Nonnull ScanContainerEntry root,
        TreeEntrySystem treeEntrySystem,
        BooleanScanEntryVisitor filter,
        boolean sorted
    ) {
      Preconditions.checkNotNull(scanEntryListProvider);
      this.scanEntryListProvider = scanEntryListProvider;
      this.cancellationToken = cancellationToken;
      this.treeEntrySystem = treeEntrySystem;
      this.filter = filter;
      this.sorted = sorted;
      // Stacking the root makes the first prepareIterator call read the root's listing.
      pushEntry(root);
    }

    // The node end marker is pushed first so it is popped after the node's listing
    private void pushEntry(ScanContainerEntry entry) {
      stackedTraversal.push(false);
      stackedListings.push(entry);
      stackedTraversal.push(true);
      stackedListings.push(entry);
    }

    private void prepNext() {
      while (this.prepNext) {
        // The entry being replaced is the one the caller last got from next; if it is a node, it
        // is queued for descent. This happens on the caller's following hasNext or next call.
        if (this.currentEntry != null
            && this.currentEntry.accept(VisitableScanEntryEntryVisitor.INSTANCE)) {
          this.currentListings.add((ScanNode)this.currentEntry);
        }
        if (!this.currentIterator.hasNext()) {
          if (!this.currentListings.isEmpty()) {
            // Reversing puts the first listed node on top of the stack, so descent follows listing
            // order: nodes A, B, C are pushed as C, B, A, and A's listing is read first.
            Lists.reverse(currentListings).forEach(this::pushEntry);
            this.currentListings.clear();
          }
          // This repeats because a popped frame can yield nothing (a listing the filter emptied, a
          // cancelled read, a rejected end marker). Once both stacks are empty, currentEntry
          // becomes null and iteration ends.
          while (!this.stackedListings.isEmpty() && !this.currentIterator.hasNext()) {
            this.currentIterator = this.prepareIterator();
          }
        }
        this.currentEntry = this.currentIterator.hasNext() ? this.currentIterator.next() : null;
        // The body always clears the flag, so the loop runs at most once per call.
        this.prepNext = false;
      }
    }

    private Iterator<ScanEntry> prepareIterator() {
      // Both stacks are popped together so the traversal flag stays matched with its container.
      final boolean traversal = this.stackedTraversal.pop();
      final ScanContainerEntry containerEntry = this.stackedListings.pop();
      if (traversal) {
        return this.getContainerEntries(containerEntry);
      } else {
        // The end marker is built from the path alone, and its frame is popped only after all of
        // the container's descendants.
        final ScanEntry nodeEnd = new ScanNodeEnd(containerEntry.getPath());
        if (nodeEnd.accept(filter)) {
          return Collections.singletonList(nodeEnd).iterator();
        }
        return Collections.emptyIterator();
      }
    }

    @Override
    public boolean hasNext() {
      this.prepNext();
      return this.currentEntry != null;
    }

    @Override
    public ScanEntry next() {
      if (!this.hasNext()) {
        throw new NoSuchElementException();
      }
      // Marks the entry as consumed; without this, the next hasNext would return the same entry
      // again.
      this.prepNext = true;
      return this.currentEntry;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Not supported for this model");
    }

    private Iterator<ScanEntry> getContainerEntries(ScanContainerEntry container) {
      Preconditions.checkNotNull(container);
      // A cancelled walk yields no listing for this container, but node end markers for containers
      // still on the stack are produced as their frames pop.
      if (this.cancellationToken.isCancelled()) {
        return Collections.emptyIterator();
      }
      final TreePath containerPath = container.getPath();
      final List<ScanEntry> entryList = scanEntryListProvider.create(containerPath);
      boolean listingStartComputed = false;
      Optional<ScanEntry> listingStartOptional = Optional.empty();
      try {
        try (ContainerInput input = this.treeEntrySystem.traverse(container)) {
          ExtraMap extraMap = input.readMeta().getExtraMap();
          // Set once the metadata has been read, so the catch block can tell whether a listing
          // start has already been built.
          listingStartComputed = true;
          final ScanNodeListingStart listingStart = new ScanNodeListingStart(
              containerPath,
              Optional.of(container.getPhysicalPath()),
              extraMap
          );
          if (listingStart.accept(this.filter)) {
            listingStartOptional = Optional.of(listingStart);
          }
          listingStartOptional.ifPresent(entryList::add);
          ScanEntry entry;
          while ((entry = input.readEntry()) != null) {
            if (!entry.accept(this.filter)) {
              continue;
            }
            // Cancellation is checked only after an entry passes the filter; the partial listing
            // is dropped and no listing end is added.
            if (this.cancellationToken.isCancelled()) {
              entryList.clear();
              return Collections.emptyIterator();
            }
            entryList.add(entry);
          }
        }
      } catch (IOException e) {
        // Entries read before the failure are discarded. The list becomes the listing start (if
        // the filter accepts it) followed by the error, so a failed listing still opens with its
        // start marker.
        entryList.clear();
        if (!listingStartComputed) {
          final ScanEntry listingStart = new ScanNodeListingStart(
              containerPath,
              Optional.of(container.getPhysicalPath()),
              ExtraMap.empty()
          );
          if (listingStart.accept(this.filter)) {
            listingStartOptional = Optional.of(listingStart);
          }
        }
        listingStartOptional.ifPresent(entryList::add);
        ScanEntry entry = ScanError.forException(containerPath, e);
        if (entry.accept(this.filter)) {
          entryList.add(entry);
        }
      }
      // The end marker is added after a successful read and after an I/O error, but not after a
      // cancellation during reading, because that case returns early.
      final ScanNodeListingEnd listingEnd = new ScanNodeListingEnd(containerPath);
      if (listingEnd.accept(this.filter)) {
        entryList.add(listingEnd);
      }
      if (this.sorted) {
        // Sorting runs after the markers are added, so the comparator decides where the start, end
        // and error entries fall among their siblings.
        entryList.sort(NaturalPreClassificationEntrySiblingComparator.INSTANCE);
      }
      return entryList.iterator();
    }

  }
}
