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
 * This class represents an immutable path as a chain of named elements,
 * each element linking to its parent element.
 * <p>
 * The empty path has neither a name nor a parent. A path whose element has
 * no parent is a root path; its name may hold a whole prefix such as a volume,
 * a file share or a plugin.
 * <p>
 * Every path is either case-sensitive or case-insensitive, and names are
 * compared, hashed and ordered accordingly.
 */
public class TreePath implements Comparable<TreePath> {
    // Shared empty paths, one per case sensitivity
    static final TreePath EMPTY_CASE_SENSITIVE = new TreePath(true);
    /**
     * Both empties are shared instances, so empty() and TreePathFactory hand out the same objects.
     */
    static final TreePath EMPTY_CASE_INSENSITIVE = new TreePath(false);

    private final boolean caseSensitive;

    /**
     * the parent element, or null for a root or empty path
     */
    private final TreePath parent;
    /**
     * The name of the TreePath element.
     */
    private final String name;

    private TreePath(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        parent = null;
        name = null;
    }

    TreePath(boolean caseSensitive, TreePath parent, String name) {
        // A null name would mark the path as empty, so it is only allowed through the private
        // constructor.
        Preconditions.checkNotNull(name, "name");
        this.caseSensitive = caseSensitive;
        // An empty parent is stored as null, so a child of the empty path becomes a root and no
        // chain ever holds an empty element.
        this.parent = (parent == null) ? null : (parent.isEmpty() ? null : parent);
        this.name = name;
    }

    public boolean isEmpty() {
        return (name == null);
    }

    public TreePath empty() {
        return caseSensitive ? EMPTY_CASE_SENSITIVE : EMPTY_CASE_INSENSITIVE;
    }

    /**
     * Returns the name of a TreePath, which may be a directory name or a file name.
     */
    public String getName() {
        return (isEmpty()) ? "" : name;
    }

    /**
     * Returns the displayable name of the path: its name, or the
     * file separator for the empty path.
     */
    public String getDisplayName() {
        String result = getName();
        return result.isEmpty() ? File.separator : result;
    }

    /**
     * Returns the full path, up to the root path, or the separator for the empty path.
     */
    public String getDisplayPath(String separator) {
        String fullPath = getFullPath(separator);
        return fullPath.isEmpty() ? separator : fullPath;
    }

    /**
     * Returns the full path, up to the root path.
     */
    public String getFullPath(String separator) {
        StringBuilder pathBuilder = new StringBuilder();
        int elementCount = getElementCount();
        // Elements 1 to n-1 are followed by a separator and the last is appended bare; for the
        // empty path elementAt(0) gives the empty name "".
        for (int i = 1; i < elementCount; i++) {
            pathBuilder.append(elementAt(i).getName());
            pathBuilder.append(separator);
        }
        pathBuilder.append(elementAt(elementCount).getName());
        return pathBuilder.toString();
    }

    /**
     * Recursive from the root, so an empty path gives "" and a root gives just its name.
     */
    public String getFullPath(Joiner pathJoiner) {
        if (parent != null) {
            String prefix = parent.getFullPath(pathJoiner);
            return pathJoiner.join(prefix, name);
        }
        return (name == null) ? "" : name;
    }

    public boolean isRoot() {
        return (!isEmpty() && (parent == null));
    }

    public TreePath getRoot() {
        // An empty path has no root and fails here instead of returning itself.
        if (parent == null) {
            Preconditions.checkState(!isEmpty(), "empty path");
            return this;
        }
        return parent.getRoot();
    }

    public Optional<TreePath> getParent() {
        return Optional.ofNullable(parent);
    }

    public TreePath append(String childName) {
        return new TreePath(caseSensitive, this, childName);
    }

    /**
     * Appends a <em>relative</em> path to this path.
     */
    public TreePath append(TreePath path) {
        Preconditions.checkNotNull(path, "path");
        Preconditions.checkArgument(caseSensitive == path.caseSensitive, "path case mismatch");
        if (isEmpty()) {
            return path;
        }
        if (path.isEmpty()) {
            return this;
        }
        // The relative path is rebuilt from its root onward so every element is re-parented under
        // this path.
        if (path.parent != null) {
            return append(path.parent).append(path.getName());
        }
        return append(path.getName());
    }

    public TreePath append(Iterable<String> elements) {
        TreePath path = this;
        for (String element : elements)
            path = path.append(element);
        return path;
    }

    public TreePath prepend(String name) {
        // Builds the new root first and appends this path as a relative path below it.
        return new TreePath(caseSensitive, null, name).append(this);
    }

    public TreePath subPath(int startIndex, int endIndex) {
        int elementCount = getElementCount();

        Preconditions.checkPositionIndex(startIndex, elementCount, "sub path start index");
        Preconditions.checkPositionIndex(endIndex, elementCount, "sub path end index");

        Preconditions.checkArgument(endIndex >= startIndex, "start index must be smaller or equal to end index");

        if (startIndex == endIndex) {
            return empty();
        }
        // elementAt cuts the tail after endIndex, then skip drops the head, e.g. subPath(1, 3) of
        // a/b/c/d gives b/c.
        return elementAt(endIndex).skip(startIndex);
    }

    /**
     * Returns a head of the tree path up to and including the nth path element.
     */
    public TreePath elementAt(int index) {
        if (index == 0)
            return empty();
        int elementCount = getElementCount();
        Preconditions.checkPositionIndex(index, elementCount, "head path end index");
        TreePath p = this;
        // Walks up one parent per element beyond index, e.g. index 2 of a/b/c/d steps up twice to
        // a/b.
        for (int i = 0; i < elementCount - index; i++)
            p = p.getParent().get();
        return p;
    }

    /**
     * Returns a head of the tree path up to and including the nth path element.
     */
    public Optional<TreePath> optionalElementAt(int index) {
        Preconditions.checkArgument(index >= 0, "index >= 0");
        if (index == 0) {
            return Optional.of(empty());
        }
        int elementCount = getElementCount();
        // An index past the element count gives empty instead of throwing.
        TreePath next = (elementCount - index) >= 0 ? this : null;
        for (int i = 0; i < (elementCount - index) && next != null; i++, next = next.getParent().orElse(null))
            ;
        return Optional.ofNullable(next);
    }

    /**
     * Returns a tree path with the path element at the given index
     * replaced with the provided string.
     */
    public TreePath replace(String element, int index) {
        int elementCount = getElementCount();
        Preconditions.checkPositionIndex(index, elementCount, "head path end index");

        // Rebuilt from an empty path of the same case sensitivity; index 0 is allowed and then
        // nothing is replaced.
        TreePath path = new TreePath(caseSensitive);
        for (int i = 1; i <= elementCount; i++) {
            if (i == index) {
                path = path.append(element);
            } else {
                path = path.append(elementAt(i).getName());
            }
        }
        return path;
    }

    /**
     * Removes the first {@code count} elements from this tree path.
     */
    public TreePath skip(int count) {
        if (count == 0)
            return this;
        int elementCount = getElementCount();

        Preconditions.checkPositionIndex(count, elementCount, "skip count");
        if (count == elementCount) {
            return empty();
        }
        // The kept elements are rebuilt bottom-up: the last name becomes a root and each higher
        // name is prepended in turn.
        TreePath path = new TreePath(caseSensitive, null, this.name);
        if (elementCount - count == 1) {
            return path;
        }
        TreePath p = this.parent;
        for (int i = 1; i < elementCount - count; i++) {
            path = path.prepend(p.name);
            p = p.parent;
        }
        return path;
    }

    /**
     * Returns the number of path elements that this treepath consists of.
     */
    public int getElementCount() {
        if (isEmpty())
            return 0;
        // Recursive, so the cost grows with depth and every call walks the whole chain.
        return 1 + (parent == null ? 0 : parent.getElementCount());
    }

    /**
     * Returns true if this path is a parent path of the argument (which thus is a child
     * path of this)
     */
    public boolean isAncestorOf(TreePath child) {
        int len1 = getElementCount();
        int len2 = child.getElementCount();
        // Strictly shorter, so a path is not an ancestor of itself.
        return (len1 < len2) && (child.elementAt(len1).equals(this));
    }

    public boolean isParentOf(TreePath child) {
        // The empty path counts as the parent of every root, since roots store a null parent.
        return (isEmpty() && child.isRoot()) || equals(child.parent);
    }

    public boolean startsWith(TreePath that) {
        int thisLen = getElementCount();
        int thatLen = that.getElementCount();
        // Unlike isAncestorOf, a path starts with itself and with the empty path.
        return (thisLen >= thatLen) && (this.elementAt(thatLen).equals(that));
    }

    public boolean hasAncestorIn(Iterable<TreePath> candidates) {
        for (TreePath candidate : candidates) {
            if (candidate.isAncestorOf(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy of this TreePath with its last element renamed.
     */
    public TreePath rename(String name) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkState(!isEmpty(), "empty path cannot be renamed");
        return new TreePath(caseSensitive, parent, name);
    }

    /**
     * Compares a compareObject to the path.
     * <p>
     * The common leading elements of both paths are compared from the
     * root on; the first differing element defines the outcome.
     * <p>
     * If all compared elements were equal, the shorter path sorts first,
     * or the paths are equal if they have the same length.
     *
     * @return positive (&gt;0) if this &gt; compareObject,
     * negative (&lt;0) if this &lt; compareObject and
     * 0 if this == compareObject
     */
    @Override
    public int compareTo(TreePath that) {
        Preconditions.checkNotNull(that, "that");
        int len1 = getElementCount();
        int len2 = that.getElementCount();

        int compResult; // Comparable integer value of compared elements
        if (len1 < len2) {
            // The longer path is first cut to the shorter length so prefixes compare element by
            // element.
            compResult = compareSameLength(that.elementAt(len1));
        } else if (len1 > len2) {
            compResult = elementAt(len2).compareSameLength(that);
        } else {
            compResult = compareSameLength(that);
        }

        if (compResult != 0) {
            return compResult;
        }
        // With equal prefixes the shorter path sorts first, e.g. a/b before a/b/c.
        return (len1 - len2);
    }

    private int compareSameLength(TreePath that) {
        // Both paths have the same length here, so they reach their roots together; the state
        // checks guard this.
        if (parent == null) {
            if (isEmpty()) {
                Preconditions.checkState(that.isEmpty(), "empty mismatch");
                return 0;
            }
            return nameCompareTo(that);
        } else {
            Preconditions.checkState(that.parent != null, "length mismatch");
            int result = parent.compareSameLength(that.parent);
            return (result != 0) ? result : nameCompareTo(that);
        }
    }

    /**
     * Compares two names of the paths.
     * <p>
     * The comparison is case-sensitive if and only if this path is
     * case-sensitive.
     */
    public int nameCompareTo(TreePath that) {
        Preconditions.checkNotNull(that);
        if (name == null) {
            return (that.name == null) ? 0 : -1;
        }
        if (that.name == null) {
            return 1;
        }

        return nameCompareTo(that.name);
    }

    private int nameCompareTo(String name) {
        if (caseSensitive) {
            return this.name.compareTo(name);
        } else {
            return this.name.compareToIgnoreCase(name);
        }
    }

    /**
     * Compares two paths for equality by path elements.
     * <p>
     * Paths of different case sensitivity are never equal; names are
     * compared case-sensitive if and only if the paths are case sensitive.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TreePath)) {
            return false;
        }

        TreePath that = (TreePath) o;
        // Paths of different sensitivity are never equal, which keeps equals consistent with
        // hashCode's sensitivity bit at the root.
        if (caseSensitive != that.caseSensitive) { // Different case sensitivity never matches
            return false;
        }
        if (isEmpty()) {
            return that.isEmpty();
        }
        if (that.isEmpty()) {
            return false;
        }

        String o1 = name;
        String o2 = that.getName();

        if (caseSensitive) {
            if (!o1.equals(o2)) {
                return false;
            }
        } else if (!o1.equalsIgnoreCase(o2)) {
            return false;
        }

        return Objects.equals(parent, that.parent);
    }

    @Override
    public int hashCode() {
        if (parent != null) {
            return 31 * parent.hashCode() + nameHashCode();
        }
        // Only the root mixes in the sensitivity flag; parents contribute through the chain.
        return 31 * nameHashCode() + (caseSensitive ? 1 : 0);
    }

    private int nameHashCode() {
        if (name == null) {
            return 0;
        }
        if (caseSensitive) {
            return name.hashCode();
        } else {
            // Case-insensitive names hash lower-cased with a fixed locale, so names equal ignoring
            // case hash alike.
            return name.toLowerCase(Locale.ENGLISH).hashCode();
        }
    }

    @Override
    public String toString() {
        return isEmpty() ? "TreePath" :
                "TreePath{" + getFullPath(Joiner.on("/")) + "}";
    }

    /**
     * Returns the Java {@link Path} for this tree path.
     */
    public Path toJavaPath() {
        return Paths.get(getFullPath(File.separator));
    }

    public String[] toStringArray() {
        int count = getElementCount();
        String[] elements = new String[count];
        TreePath p = this;
        for (int i = count - 1; i >= 0; i--) {
            elements[i] = p.name;
            p = p.parent;
        }
        return elements;
    }

    /**
     * Remove all occurrence of needle from the tree path.
     */
    public TreePath removeAll(String needle) {
        // The empty path has nothing to remove.
        if (name == null) {
            return this;
        }
        // Matching follows this path's case sensitivity.
        if (nameCompareTo(needle) == 0) {
            if (parent == null) {
                return empty();
            }
            return parent.removeAll(needle);
        } else {
            if (parent == null) {
                return this;
            }
            TreePath p = parent.removeAll(needle);
            // When nothing above changed the same instance is returned, avoiding a rebuild.
            return p == parent ? this : p.append(name);
        }
    }
}
