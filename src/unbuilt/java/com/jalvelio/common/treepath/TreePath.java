/*
 * Represents a hierarchical path as an immutable chain in which each node holds one name and a
 * link to its parent, so the leaf is the node itself and the root is found by walking parents. The
 * empty path is a shared singleton per case sensitivity with a null name, and the constructors
 * store an empty parent as null, so a non-empty node never points at an empty one. Positional
 * operations count elements by walking the chain, which makes them linear in depth. Equality,
 * hashing and ordering honour case sensitivity, and paths of different sensitivity are never
 * equal.
 */
package com.jalvelio.common.treepath;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * General hierarchical path: an immutable linked list of name components.
 *
 * The 'self' of the tree path is the tail of the list, i.e. it is the leaf.
 *
 * This class is immutable!
 */
public class TreePath implements Comparable<TreePath>
{
    /**
     * Shared empty instances returned by empty(), one per sensitivity, so appending to them keeps
     * the sensitivity.
     */
    static final TreePath EMPTY_CASE_SENSITIVE = new TreePath(true);
    static final TreePath EMPTY_CASE_INSENSITIVE = new TreePath(false);

    private final boolean caseSensitive;
    private final TreePath parent;
    private final String name;

    private TreePath(final boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
        this.parent = null;
        this.name = null;
    }

    TreePath(final boolean caseSensitive, final TreePath parent, final String name)
    {
        Preconditions.checkNotNull(name, "name");
        this.caseSensitive = caseSensitive;
        // An empty parent is stored as null, so a node built on an empty path becomes a root and
        // isRoot, getRoot and equality treat it as one.
        this.parent = (parent == null) ? null : (parent.isEmpty() ? null : parent);
        this.name = name;
    }

    /**
     * An empty TreePath has no parent, no name, no elements and isEmpty() returns true.
     * The singleton empty TreePath is tied to the case sensitivity.
     */
    public boolean isEmpty()
    {
        // Only the private constructor leaves name null, so a null name identifies the empty path.
        return this.name == null;
    }

    public TreePath empty()
    {
        return this.caseSensitive ? EMPTY_CASE_SENSITIVE : EMPTY_CASE_INSENSITIVE;
    }

    /**
     * @return Name of the last element, or an empty string for the empty path
     */
    public String getName()
    {
        return this.isEmpty() ? "" : this.name;
    }

    public String getDisplayName()
    {
        final String result = this.getName();
        // The empty path displays as the platform separator rather than as an empty string.
        return result.isEmpty() ? File.separator : result;
    }

    public String getDisplayPath(final String separator)
    {
        final String fullPath = this.getFullPath(separator);
        return fullPath.isEmpty() ? separator: fullPath;
    }

    public String getFullPath(final String separator)
    {
        final StringBuilder pathBuilder = new StringBuilder();
        final int elementCount = this.getElementCount();
        // Elements are numbered from 1, and elementAt(i) is the prefix ending at element i, so for
        // a/b/c with "/" the loop adds "a/" and "b/" and then "c"; an empty path gives "".
        for (int i = 1; i < elementCount; ++i) {
            pathBuilder.append(this.elementAt(i).getName());
            pathBuilder.append(separator);
        }
        pathBuilder.append(this.elementAt(elementCount).getName());
        return pathBuilder.toString();
    }

    public String getFullPath(final Joiner pathJoiner)
    {
        // Builds the prefix recursively from the root and then joins this name to it, e.g.
        // Joiner.on("/") on a/b/c gives "a/b/c".
        if (this.parent != null) {
            final String prefix = this.parent.getFullPath(pathJoiner);
            return pathJoiner.join(prefix, this.name);
        } else {
            return (this.name == null) ? "" : this.name;
        }
    }

    /**
     * A root TreePath is not empty and has no parent.
     */
    public boolean isRoot()
    {
        return !this.isEmpty() && (this.parent == null);
    }

    public TreePath getRoot()
    {
        if (this.parent == null) {
            // Walking parents stops at a node with no parent; that node is empty only for the
            // empty path itself, which has no root.
            Preconditions.checkState(!this.isEmpty(), "empty path");
            return this;
        } else {
            return this.parent.getRoot();
        }
    }

    public Optional<TreePath> getParent()
    {
        return Optional.ofNullable(this.parent);
    }

    public TreePath append(final String name)
    {
        return new TreePath(this.caseSensitive, this, name);
    }

    /**
     * Append a relative path to this path. Both paths must have the
     * same case sensitivity.
     */
    @SuppressWarnings("PMD")
    public TreePath append(final TreePath that)
    {
        Preconditions.checkNotNull(that, "path");
        Preconditions.checkArgument(this.caseSensitive == that.caseSensitive, "path case mismatch");

        if (this.isEmpty()) {
            return that;
        }
        if (that.isEmpty()) {
            return this;
        }

        // Rebuilds that path onto this one by appending its parent chain first and then its leaf,
        // e.g. x/y append a/b gives x/y/a/b.
        if (that.parent != null) {
            return this.append(that.parent).append(that.getName());
        }
        return this.append(that.getName());
    }

    public TreePath append(final Iterable<String> elements)
    {
        TreePath path = this;
        for (final String element : elements) {
            path = path.append(element);
        }
        return path;
    }

    public TreePath prepend(final String relative)
    {
        // Builds a one-element root from relative and appends this path under it; both carry this
        // path's sensitivity.
        return new TreePath(this.caseSensitive, null, relative).append(this);
    }

    /**
     * Returns sub path of this path. Sub path beginning at index inclusively and end exclusively,
     * i.e. path.subPath(0, 1) is basically root of the path and path.subPath(0, path.getElementCount())
     * is the same as path itself.
     */
    public TreePath subPath(final int startIndex, final int endIndex)
    {
        final int elementCount = this.getElementCount();
        Preconditions.checkPositionIndex(startIndex, elementCount, "sub path start index");
        Preconditions.checkPositionIndex(endIndex, elementCount, "sub path end index");
        Preconditions.checkArgument(endIndex >= startIndex, "start index must be smaller or equal to end index");
        // Equal indices give the empty path; otherwise the prefix ending at endIndex loses its
        // first startIndex elements, e.g. a/b/c/d subPath(1, 3) takes a/b/c and skips one to give
        // b/c.
        if (startIndex == endIndex) {
            return this.empty();
        } else {
            return this.elementAt(endIndex).skip(startIndex);
        }
    }

    public TreePath elementAt(final int index)
    {
        // Index 0 is the empty prefix; index i climbs count - i parents, so on a/b/c index 2
        // climbs once to reach a/b.
        if (index == 0) {
            return this.empty();
        }
        final int elementCount = this.getElementCount();
        Preconditions.checkPositionIndex(index, elementCount, "head path end index");
        TreePath p = this;
        for (int i = 0; i < elementCount - index; ++i) {
            p = p.getParent().get();
        }
        return p;
    }

    public Optional<TreePath> optionalElementAt(final int index)
    {
        TreePath next;
        Preconditions.checkArgument(index >= 0, "index >= 0");
        if (index == 0) {
            return Optional.of(this.empty());
        }
        final int elementCount = this.getElementCount();
        // Unlike elementAt, an index beyond the element count yields an empty Optional instead of
        // throwing, because next starts as null.
        next = (elementCount - index >= 0) ? this : null;
        int i = 0;
        for (; (i < elementCount - index) && (next != null); ++i) {
            next = next.getParent().orElse(null);
        }
        return Optional.ofNullable(next);
    }

    public TreePath replace(final String element, final int index)
    {
        final int elementCount = this.getElementCount();
        Preconditions.checkPositionIndex(index, elementCount, "head path end index");
        // Rebuilds the path from empty, substituting the element at position index, e.g. a/b/c
        // replace("x", 2) gives a/x/c; index 0 matches nothing and copies the path.
        TreePath path = new TreePath(this.caseSensitive);
        for (int i = 1; i <= elementCount; ++i) {
            if (i == index) {
                path = path.append(element);
            } else {
                path = path.append(this.elementAt(i).getName());
            }
        }
        return path;
    }

    public TreePath skip(final int count)
    {
        if (count == 0) {
            return this;
        }
        final int elementCount = this.getElementCount();
        Preconditions.checkPositionIndex(count, elementCount, "skip count");
        if (count == elementCount) {
            return this.empty();
        }

        // Starts from a parentless copy of the leaf and prepends the remaining ancestors one at a
        // time, e.g. a/b/c skip(1) builds c and then b/c.
        TreePath path = new TreePath(this.caseSensitive, null, this.name);
        if (elementCount - count == 1) {
            return path;
        }

        TreePath p = this.parent;
        for (int i = 1; i < elementCount - count; ++i) {
            path = path.prepend(p.name);
            p = p.parent;
        }
        return path;
    }

    /**
     * Returns 0 if TreePath is empty
     */
    @SuppressWarnings({"PMD"})
    public int getElementCount()
    {
        if (this.isEmpty()) {
            return 0;
        }
        // Counts by recursing up the parent chain, so both cost and stack depth grow with path
        // length.
        return 1 + (this.parent == null ? 0 : this.parent.getElementCount());
    }

    public boolean isAncestorOf(final TreePath child)
    {
        final int len1 = this.getElementCount();
        final int len2 = child.getElementCount();
        // The child must be strictly longer and its prefix of this length must equal this path, so
        // no path is its own ancestor.
        return (len1 < len2) && (child.elementAt(len1).equals(this));
    }

    public boolean isParentOf(final TreePath child)
    {
        // As empty has no elements, it has no parent either. Assuming that
        // child is not empty, 'this.equals(child.getRoot())'
        // would be a more reasonable default behaviour, but this is currently
        // the responsibility of the caller.
        return (this.isEmpty() && child.isRoot()) || this.equals(child.parent);
    }

    public boolean startsWith(final TreePath that)
    {
        final int thisLen = this.getElementCount();
        final int thatLen = that.getElementCount();
        // Unlike isAncestorOf, a path starts with itself, and every path starts with the empty
        // path.
        return (thisLen >= thatLen) && (this.elementAt(thatLen).equals(that));
    }

    public boolean hasAncestorIn(final Iterable<TreePath> candidates)
    {
        for (final TreePath candidate : candidates) {
            if (candidate.isAncestorOf(this)) {
                return true;
            }
        }
        return false;
    }

    public TreePath rename(final String name)
    {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkState(!this.isEmpty(), "empty path cannot be renamed");
        // Keeps the parent and replaces only the leaf name, e.g. a/b rename("c") gives a/c.
        return new TreePath(this.caseSensitive, this.parent, name);
    }

    /**
     * The "natural ordering" for paths. It compares element by element
     * over the common length, and then puts the shorter path first.
     * Names are compared case-sensitively only for case-sensitive paths.
     * To compare by full path, use
     * pathA.getFullPath(File.separator).compareTo(pathB.getFullPath(File.separator)).
     */
    @Override
    public int compareTo(final TreePath that)
    {
        Preconditions.checkNotNull(that, "that");
        int compResult;
        final int len1 = this.getElementCount();
        final int len2 = that.getElementCount();
        if (len1 < len2) {
            // Comparing a/b with a/b/c compares a/b against the prefix a/b, gets 0 and returns 2 -
            // 3 = -1.
            compResult = this.compareSameLength(that.elementAt(len1));
        } else if (len1 > len2) {
            compResult = this.elementAt(len2).compareSameLength(that);
        } else {
            compResult = this.compareSameLength(that);
        }
        if (compResult != 0) {
            return compResult;
        } else {
            return len1 - len2;
        }
    }

    // Requires that the TreePaths have the same element count
    private int compareSameLength(final TreePath that)
    {
        // Recurses to the roots first, so the earliest differing element decides the order, and
        // the leaf names are compared only on a tie.
        if (this.parent == null) {
            if (this.isEmpty()) {
                Preconditions.checkState(that.isEmpty(), "empty mismatch");
                return 0;
            } else {
                return this.nameCompareTo(that);
            }
        }
        Preconditions.checkState(that.parent != null, "length mismatch");
        final int result = this.parent.compareSameLength(that.parent);
        return (result != 0) ? result : this.nameCompareTo(that);
    }

    public int nameCompareTo(final TreePath that)
    {
        Preconditions.checkNotNull(that);
        // Null names, which mark empty paths, sort before any named path.
        if (this.name == null) {
            if (that.name == null) {
                return 0;
            }
            return -1;
        } else if (that.name == null) {
            return 1;
        }
        return this.nameCompareTo(that.name);
    }

    private int nameCompareTo(final String name)
    {
        if (this.caseSensitive) {
            return this.name.compareTo(name);
        }
        return this.name.compareToIgnoreCase(name);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TreePath)) {
            return false;
        }

        final TreePath that = (TreePath) o;

        if (this.caseSensitive != that.caseSensitive) {
            return false;
        }
        if (this.isEmpty()) {
            return that.isEmpty();
        } else if (that.isEmpty()) {
            return false;
        }

        final String o1 = this.name;
        final String o2 = that.getName();
        // Only this path's sensitivity is consulted, which matches that one after the check above.
        if (this.caseSensitive) {
            if (!o1.equals(o2)) {
                return false;
            }
        } else {
            if (!o1.equalsIgnoreCase(o2)) {
                return false;
            }
        }

        // Parent chains are compared recursively, and a null parent equals only a null parent.
        return Objects.equals(this.parent, that.parent);
    }

    @Override
    public int hashCode()
    {
        // Root nodes mix the sensitivity flag into the hash, and each level multiplies by 31
        // before adding its name hash.
        if (this.parent != null) {
            return 31 * this.parent.hashCode() + this.nameHashCode();
        }
        return 31 * this.nameHashCode() + (this.caseSensitive ? 1 : 0);
    }

    private int nameHashCode()
    {
        if (this.name == null) {
            return 0;
        }
        if (this.caseSensitive) {
            return this.name.hashCode();
        }
        // A fixed English locale keeps the lowered name, and thus the hash, independent of the
        // default locale.
        return this.name.toLowerCase(Locale.ENGLISH).hashCode();
    }

    /**
     * Produce developer-readable string for path.
     */
    @Override
    public String toString()
    {
        return this.isEmpty() ? "TreePath" : "TreePath{" + this.getFullPath(Joiner.on("/")) + '}';
    }

    public Path toJavaPath()
    {
        // Converts using the platform separator, so an empty path becomes Paths.get("").
        return Paths.get(this.getFullPath(File.separator));
    }

    public String[] toStringArray()
    {
        final int count = this.getElementCount();
        final String[] elements = new String[count];
        TreePath p = this;
        // Fills the array from its end while walking up parents, so index 0 holds the root name.
        for (int i = count-1; i >= 0; --i) {
            elements[i] = p.name;
            p = p.parent;
        }
        return elements;
    }

    public TreePath removeAll(final String needle)
    {
        if (this.name == null) {
            return this;
        }
        // Drops every element whose name matches needle under this path's sensitivity, e.g.
        // a/x/b/x removeAll("x") gives a/b.
        if (this.nameCompareTo(needle) == 0) {
            if (this.parent == null) {
                return this.empty();
            }
            return this.parent.removeAll(needle);
        }
        if (this.parent == null) {
            return this;
        }
        final TreePath p = this.parent.removeAll(needle);
        // An unchanged parent comes back as the same instance, so the original node is reused
        // instead of rebuilt.
        if (p == this.parent) {
            return this;
        }
        return p.append(this.name);
    }
}
