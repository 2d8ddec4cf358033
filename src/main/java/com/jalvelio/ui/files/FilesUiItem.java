/*
 * Defines a leaf row of the files tree table for a file, link, deleted file or malware entry. It
 * holds fixed metadata and computes its selection rule lazily from the shared
 * FilesUiSelectionStateModel, caching it until resetState. The include, exclude and remove methods
 * change that model, clear the cache and notify the parent callback given in treeAttach. Name,
 * icon, type text, tooltip, error text and graying are all derived from the type, the optional
 * change state, the optional error and the malware entry state. treeAttach must run before forget
 * works and before state changes reach any listener.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.files.Leaf;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.tt.TreeTableUiBaseEntry;
import com.jalvelio.ui.tt.TreeTableUiItem;
import com.jalvelio.ui.tt.TreeTableUiTableEntry;
import com.jalvelio.ui.tt.TreeTableUiTreeCallback;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;

class FilesUiItem extends TreeTableUiBaseEntry
        implements FilesUiTableEntry, TreeTableUiItem<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> {
    /**
     * The type decides the display name, the icon, the table entry type and the type text; each
     * item has exactly one type.
     */
    enum Type {
        FILE, LINK, DELETED, MALWARE
    }

    /**
     * An absent state gives empty state text, and META_CHANGED is shown with the same text as
     * UNCHANGED.
     */
    enum State {UNCHANGED, ADDED, META_CHANGED, DATA_CHANGED}

    /**
     * isForegroundGrayedOut splits these errors into two groups: SCAN_ERROR, META_ERROR and
     * PROCESS_ERROR leave the row normal, while the rest gray it out.
     */
    public enum Error {
        OFFLINE, SCAN_ERROR, META_ERROR, PROCESS_ERROR, PROCESS_FATAL, SERVER_FATAL, UNKNOWN
    }

    private static final UiText FILE_TYPE_INFO = UiText.resource("ui.files.item.type.file");
    private static final UiText LINK_TYPE_INFO = UiText.resource("ui.files.item.type.link");
    private static final UiText DELETED_FILE_TYPE_INFO = UiText.resource("ui.files.item.type.erased.file");
    /**
     * Used only for malware items whose name has no extension; named malware items build their
     * text with the extension instead.
     */
    private static final UiText MALWARE_FILE_TYPE_INFO =
            UiText.resource("ui.files.item.type.extension.0.file.malware.detected");

    private final TreePath path;
    private final OptionalLong lastModified;
    private final OptionalLong lastAccessed;
    private final OptionalLong size;

    private final FilesUiSelectionStateModel stateModel;
    private final FilesUiImages images;
    private final Type type;
    private final Optional<State> state;
    private final Optional<Error> error;
    /**
     * Null when the item is built with the nine-argument constructor; getImage checks for null
     * before switching on it.
     */
    private final Leaf.MalwareEntryState malwareEntryState;

    /**
     * Stays empty until treeAttach runs, so state changes fired before then reach no listener.
     */
    private Optional<TreeTableUiTreeCallback<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry>> parentCallback =
            Optional.empty();

    /**
     * Cached result of stateModel.getItemSelectionState; null means it must be computed again on
     * the next getRule.
     */
    private TreeUiRule rule;
    private FilesUiTreeEntry parent;

    FilesUiItem(final TreePath path, final OptionalLong lastModified, final OptionalLong lastAccessed,
                final OptionalLong size, final FilesUiSelectionStateModel stateModel, final FilesUiImages images,
                final Type type, final Optional<State> state, final Optional<Error> error) {

        // Delegates with no malware entry state, for items that are not malware.
        this(path, lastModified, lastAccessed, size, stateModel, images, type, state, error, null);
    }

    FilesUiItem(final TreePath path, final OptionalLong lastModified, final OptionalLong lastAccessed,
                final OptionalLong size, final FilesUiSelectionStateModel stateModel, final FilesUiImages images,
                final Type type, final Optional<State> state, final Optional<Error> error,
                final Leaf.MalwareEntryState malwareEntryState) {

        this.path = path;
        this.lastModified = lastModified;
        this.lastAccessed = lastAccessed;
        this.size = size;
        this.stateModel = stateModel;
        this.images = images;
        this.type = type;
        this.state = state;
        this.error = error;
        this.malwareEntryState = malwareEntryState;
    }

    @Override
    public void treeAttach(final FilesUiTreeEntry parent,
                           final TreeTableUiTreeCallback<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> parentCallback) {
        this.parent = parent;
        // ofNullable lets a parent attach without a callback; fireStateChanged then does nothing.
        this.parentCallback = Optional.ofNullable(parentCallback);
    }

    @Override
    public UiText getName() {
        // Deleted items show a fixed resource text instead of the base name.
        if (isDeleted()) {
            return UiText.resource("ui.files.item.deleted");
        }

        return super.getName();
    }

    @Override
    public FilesUiTreeEntry getParent() {
        return parent;
    }

    /**
     * Path of file/link
     */
    @Override
    public TreePath getPath() {
        return path;
    }

    /**
     * File/link last modified timestamp
     */
    @Override
    public OptionalLong getLastModified() {
        return lastModified;
    }

    /**
     * File/link last accessed timestamp
     */
    @Override
    public OptionalLong getLastAccessed() {
        return lastAccessed;
    }

    /**
     * File/link size
     */
    @Override
    public OptionalLong getSize() {
        return size;
    }

    public Type getType() {
        return type;
    }

    @Override
    public UiText getStateInfo() {
        if (!state.isPresent()) {
            return UiText.empty();
        }

        switch (state.get()) {
            case UNCHANGED:
            case META_CHANGED:
                return UiText.resource("ui.files.item.state.unchanged");
            case ADDED:
                return UiText.resource("ui.files.item.state.added");
            case DATA_CHANGED:
                return UiText.resource("ui.files.item.state.data_changed");
            default:
                return UiText.empty();
        }
    }

    /**
     * True only for malware items in the DELETED or DETECTED entry state, so a REVERTED malware
     * entry is not disabled and is not grayed out.
     */
    public boolean isMalwareDisabled() {
        return isMalware() && (malwareEntryState.equals(Leaf.MalwareEntryState.DELETED) || malwareEntryState.equals(Leaf.MalwareEntryState.DETECTED));
    }

    public boolean isMalware() {
        return getType() == Type.MALWARE;
    }

    @Override
    public boolean isDeleted() {
        return getType() == Type.DELETED;
    }

    public Optional<Error> getError() {
        return error;
    }

    @Override
    public boolean isForegroundGrayedOut() {
        // An error takes precedence over the deleted or malware checks; for example, a deleted
        // item with SCAN_ERROR returns false and is not grayed.
        if (error.isPresent()) {
            switch (error.get()) {
                case SCAN_ERROR:
                case META_ERROR:
                case PROCESS_ERROR:
                    return false;
                case OFFLINE:
                case PROCESS_FATAL:
                case SERVER_FATAL:
                case UNKNOWN:
                    return true;
                default:
                    return false;
            }
        }
        return isDeleted() || isMalwareDisabled();
    }

    @Override
    public TreeUiRule getRule() {
        // Computed on first use and then reused; include, exclude and remove clear it through
        // resetState so the next call reads the updated model.
        if (rule == null) {
            rule = stateModel.getItemSelectionState(this);
        }

        return rule;
    }

    @Override
    public TreeTableUiTableEntry.TableEntryType getTableEntryType() {
        // Deleted is checked before malware; an item has one type, so the order affects no result.
        if (isDeleted()) return TableEntryType.DELETED;
        if (isMalware()) return TableEntryType.MALWARE;
        return TableEntryType.ITEM;
    }

    @Override
    public void resetState() {
        rule = null;
    }

    public void include() {
        // Clearing the cache before the model change and firing afterwards means listeners that
        // call getRule see the new rule, not the stale one.
        resetState();
        stateModel.include(this);
        fireStateChanged();
    }

    public void exclude() {
        resetState();
        stateModel.exclude(this);
        fireStateChanged();
    }

    public void remove() {
        resetState();
        stateModel.removeRule(this);
        fireStateChanged();
    }

    public void forget() {
        // Requires treeAttach to have set the parent; the parent performs the removal.
        parent.forget(this);
    }

    private void fireStateChanged() {
        parentCallback.ifPresent(o -> o.onStateChanged(this));
    }

    @Override
    public Optional<UiText> getErrorMessage() {
        // Empty when the item has no error; otherwise the error is mapped to its resource text
        // below.
        return getError()
                .map(this::getErrorMessage);
    }

    private UiText getErrorMessage(Error error) {
        switch (error) {
            case SCAN_ERROR:
                return UiText.resource("ui.files.item.scan.error");
            case META_ERROR:
                return UiText.resource("ui.files.item.meta.error");
            case PROCESS_ERROR:
                return UiText.resource("ui.files.item.process.error");
            case OFFLINE:
                return UiText.resource("ui.files.item.offline");
            case PROCESS_FATAL:
                return UiText.resource("ui.files.item.process.fatal");
            case SERVER_FATAL:
                return UiText.resource("ui.files.item.server.fatal");
            default:
                return UiText.resource("ui.files.item.error.unknown");
        }
    }

    @Override
    public UiImage getImage() {
        switch (type) {
            case DELETED:
                return images.deleted();
            case MALWARE:
                // A malware item in the DELETED or DETECTED state gets the malware icon. In any
                // other state, including null, execution falls through without a break to the
                // rule-based item icon.
                if (malwareEntryState != null)
                    switch (malwareEntryState) {
                        case DELETED:
                        case DETECTED:
                            return images.malware();
                    }

            case FILE:
            case LINK:
            default:
                return images.item().getImage(getRule().getResult());
        }
    }

    @Override
    public UiText getTypeInfo() {
        // The extension is the text after the last dot; for example, "archive.tar.gz" gives "GZ".
        // A name ending in a dot gives an empty extension, and a name with no dot takes the branch
        // below.
        final String name = getPath().getName();
        final int index = name.lastIndexOf(".");
        if (index == -1) {
            switch (getType()) {
                case DELETED:
                    return DELETED_FILE_TYPE_INFO;
                case MALWARE:
                    return MALWARE_FILE_TYPE_INFO;
                case FILE:
                    return FILE_TYPE_INFO;
                case LINK:
                    return LINK_TYPE_INFO;
            }
        } else {
            // Upper-casing with Locale.ENGLISH keeps the result independent of the default locale;
            // for example, "report.pdf" always gives "PDF".
            final String extension = name.substring(index + 1).toUpperCase(Locale.ENGLISH);
            switch (getType()) {
                // Deleted items ignore the extension and use the plain deleted text.
                case DELETED:
                    return DELETED_FILE_TYPE_INFO;
                case MALWARE:
                    // The malware text depends on the entry state; DETECTED and any other unlisted
                    // state use the detected text.
                    switch (malwareEntryState) {
                        case DELETED:
                            return UiText.resource("ui.files.item.type.extension.0.file.malware.deleted", extension);
                        case REVERTED:
                            return UiText.resource("ui.files.item.type.extension.0.file.malware.reverted", extension);
                        case DETECTED:
                        default:
                            return UiText.resource("ui.files.item.type.extension.0.file.malware.detected", extension);
                    }
                case FILE:
                    return UiText.resource("ui.files.item.type.extension.0.file", extension);
                case LINK:
                    return UiText.resource("ui.files.item.type.extension.0.link", extension);
            }
        }
        return UiText.empty();
    }

    @Override
    public UiText getToolTipText() {
        // Tooltip precedence: profile exclusion first, then profile inclusion, then user global
        // exclusion, then the generic table tooltip.
        final TreeUiRule rule = getRule();
        if (rule.isExcludedByProfile()) {
            return UiText.resource("ui.files.item.profile.excluded");
        }

        if (rule.isIncludedByProfile()) {
            return UiText.resource("ui.files.item.profile.included");
        }

        if (rule.isExcludedByUserGlobal()) {
            return UiText.resource("ui.files.item.user.global.excluded");
        }

        return UiText.resource("ui.files.table.tooltip");
    }

    SelectionItem toSelectionItem() {
        // A missing last-modified time becomes Long.MAX_VALUE in the selection item.
        return new SelectionItem(path, lastModified.orElse(Long.MAX_VALUE));
    }

    @Override
    public void accept(final FilesUiTableEntryVisitor visitor) {
        // Double dispatch: the visitor's overload for FilesUiItem handles this row.
        visitor.visit(this);
    }

    @Override
    public void accept(final FilesUiEntryVisitor visitor) {
        visitor.visit(this);
    }
}
