package com.jalvelio.common.tree;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * This class iterates all nodes in a tree. All elements of a branch
 * are returned before its sub-branches, which are visited depth-first.
 * The iterator does not support concurrent access or removal.
 *
 * The order in which sub-branches are added in the
 * iteration is reversed so that they are visited in the
 * order in which they were encountered.
 *
 * @param <E> the type of node to iterate over
 * @param <B> the type of branch nodes, including the roots
 */
public class TreeIterable<B extends E, E> implements Iterable<E> {

	private final Iterable<B> roots;
	private final Function<B, Iterator<E>> branchElementsFunction;
	private final Predicate<E> isBranch;

	private class Itr implements Iterator<E> {

		private final Stack<B> branchStack = new Stack<>();
		private Iterator<E> currentBranchIterator;
		private final ArrayList<B> subBranches = new ArrayList<>();
		/**
		 * Starts with the roots as the current branch. Branch elements seen in a branch are
		 * buffered in subBranches until that branch is exhausted.
		 */
		Itr(final Iterator<E> currentBranchIterator) {
			this.currentBranchIterator = currentBranchIterator;
		}

		@Override
		public boolean hasNext() {
			if (currentBranchIterator.hasNext()) {
				return true;
			}
			// Stack pops last-in first, so pushing the sub-branches in reverse pops them in
			// encounter order. For sub-branches A, B, C, the push order is C, B, A, so A is
			// visited next.
			branchStack.addAll(Lists.reverse(subBranches)); // Ensure the order of the sub-branches is reflected in the iteration order
			// Cleared only after the transfer, so the children of the branch popped next start
			// from an empty list.
			subBranches.clear();
			if (branchStack.isEmpty()) {
				return false;
			}
			currentBranchIterator = branchElementsFunction.apply(branchStack.pop());
			// Recursion skips empty branches. Each call pops one branch, so the depth is bounded
			// by the number of consecutive empty branches.
			return hasNext();
		}

		@Override
		public E next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			final E nextItem = currentBranchIterator.next();
			// A branch is recorded only when next() returns it, so elements that hasNext() looked
			// past but never returned do not get expanded.
			if (isBranch.apply(nextItem)) {
				subBranches.add((B)nextItem);
			}
			return nextItem;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public TreeIterable(final Iterable<B> roots, final Function<B,Iterator<E>> branchElementsFunction, final Predicate<E> isBranch) {
		Preconditions.checkNotNull(roots);
		Preconditions.checkNotNull(branchElementsFunction);
		Preconditions.checkNotNull(isBranch);
		this.roots = roots;
		this.branchElementsFunction = branchElementsFunction;
		this.isBranch = isBranch;
	}

	@Override
	public Iterator<E> iterator() {
		// The identity cast lets the B-typed roots iterator serve as the first E-typed branch
		// iterator.
		return new Itr(Iterators.<B, E>transform(roots.iterator(), new Function<B, E>() {
			@SuppressWarnings("unchecked")
			@Override
			public E apply(final B input) {
				return (E)input;
			}
		}));
	}
}
