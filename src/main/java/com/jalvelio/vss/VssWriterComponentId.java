package com.jalvelio.vss;

import com.jalvelio.vsstypes.VssComponentType;
import com.jalvelio.vsstypes.VssWriterId;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.Optional;

/**
 * Identifier of writer component that can be used to distinguish the component
 * in scope of writer. It includes combination of properties based on which the
 * writer validates the component to select or unselect it.
 */
public class VssWriterComponentId {

    private final VssWriterId writerId;
    private final VssComponentType type;
    private final Optional<String> logicalPath;
    private final String name;
    private final Optional<String> caption;
    private final VssWriterMetadataComponent component;

    public VssWriterComponentId(VssWriterId writerId,
            VssWriterMetadataComponent component) {
        // Copies identity fields from the metadata component and keeps a reference to it.
        this(writerId, component.getType(), component.getLogicalPath(), component.getName(),
                component.getCaption(), component);
    }
    
    @VisibleForTesting
    public VssWriterComponentId(VssWriterId writerId, VssComponentType type,
            Optional<String> logicalPath, String name) {
        // Builds an id with no caption and no metadata component.
        this(writerId, type, logicalPath, name, Optional.empty(), null);
    }
    
    /**
     * All identity fields must be non-null, while component may be null, as the test constructor
     * passes. Fields are checked in order, so the first null one names the exception.
     */
    public VssWriterComponentId(VssWriterId writerId, VssComponentType type,
            Optional<String> logicalPath, String name, Optional<String> caption,
            VssWriterMetadataComponent component) {
        this.writerId = Preconditions.checkNotNull(writerId, "writerId");
        this.type = Preconditions.checkNotNull(type, "type");
        this.logicalPath = Preconditions.checkNotNull(logicalPath, "logicalPath");
        this.caption = Preconditions.checkNotNull(caption, "caption");
        this.name = Preconditions.checkNotNull(name, "name");
        this.component = component;
    }

    public VssWriterId getWriterId() {
        return writerId;
    }
    
    public VssComponentType getType() {
        return type;
    }
    
    public Optional<String> getLogicalPath() {
        return logicalPath;
    }
    
    public String getName() {
        return name;
    }

    public Optional<String> getCaption() {
        return caption;
    }

    /**
     * Get writer component caption but as single text line. All line breaks 
     * are replaced by spaces. If there are multiple line breaks or spaces in a row, 
     * then they are replaced by single space.
     * @return the option if exists single line caption of this writer component.
     */
    public Optional<String> getSingleLineCaption() {
        return caption.map(this::replaceLineBreaks);
    }

    /**
     * Splits on breaking whitespace and drops empty pieces, so "a\r\n\n  b" becomes "a b".
     */
    private String replaceLineBreaks(String text) {
        return Joiner.on(' ').join(
                Splitter.on(CharMatcher.breakingWhitespace())
                        .omitEmptyStrings()
                        .split(text));
    }

    /**
     * May be null when the id was built without metadata.
     */
    public VssWriterMetadataComponent getComponent() {
        return component;
    }

    @Override
    public String toString() {
        // Renders as "path\name (caption)", for example "db\\main (Main store)"; the path prefix
        // and caption suffix are left out when absent.
        return
                logicalPath
                    .map(path -> path + "\\")
                    .orElse("")
                + name
                + getSingleLineCaption()
                    .map(c -> " (" + c + ")")
                    .orElse("");
    }

    /**
     * Equality covers writer, type, logical path, name and caption but not the metadata component,
     * so two ids from different metadata objects can be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VssWriterComponentId that = (VssWriterComponentId) o;

        if (!writerId.equals(that.writerId)) return false;
        if (type != that.type) return false;
        if (!logicalPath.equals(that.logicalPath)) return false;
        if (!name.equals(that.name)) return false;
        return caption.equals(that.caption);
    }

    /**
     * Uses the same fields as equals so that equal ids hash alike.
     */
    @Override
    public int hashCode() {
        int result = writerId.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + logicalPath.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + caption.hashCode();
        return result;
    }
}
