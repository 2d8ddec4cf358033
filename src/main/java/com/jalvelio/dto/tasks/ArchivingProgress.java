/*
 * Holds a Jackson-mapped snapshot of a running archiving task: options, current stage, progress
 * and per-mount stats. The constructor fills in defaults so only options may be null afterwards,
 * which equals and hashCode rely on.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.dto.stubs.ArchivingMountStats;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ArchivingProgress extends TaskStatusValue {
    @JsonProperty("options")
    private final ArchivingTaskOptionsModel options;

    @JsonProperty("stage")
    private final Stage stage;

    @JsonProperty("progress")
    private final TaskProgress progress;

    @JsonProperty("mounts")
    private final List<ArchivingMountStats> mounts;

    @JsonCreator
    public ArchivingProgress(@JsonProperty("options") ArchivingTaskOptionsModel options,
                             @JsonProperty("stage") Stage stage,
                             @JsonProperty("progress") TaskProgress progress,
                             @JsonProperty("mounts") List<ArchivingMountStats> mounts) {
        this.options = options;
        // A missing stage falls back to PREPARING. A missing progress gets a fresh TaskProgress,
        // and missing mounts get an immutable empty list. So stage, progress and mounts are never
        // null, while options is stored as given.
        this.stage = Optional.ofNullable(stage).orElse(Stage.PREPARING);
        this.progress = Optional.ofNullable(progress).orElseGet(TaskProgress::new);
        // A non-null list is kept as passed, not copied, so later changes by the caller show here.
        this.mounts = Optional.ofNullable(mounts).orElseGet(Collections::emptyList);
    }

    public ArchivingTaskOptionsModel getOptions() {
        return options;
    }

    public Stage getStage() {
        return stage;
    }

    public TaskProgress getProgress() {
        return progress;
    }

    public List<ArchivingMountStats> getMounts() {
        return mounts;
    }

    @Override
    public void accept(TaskStatusValueVisitor visitor) {
        // Overload resolution picks the visit taking ArchivingProgress.
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof keeps instances of different classes, even subclasses,
        // unequal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ArchivingProgress that = (ArchivingProgress) o;

        // options gets no default in the constructor, so a null options is compared null-safely
        // here and in hashCode.
        if (!Objects.equals(options, that.options)) return false;
        if (stage != that.stage) return false;
        if (!progress.equals(that.progress)) return false;
        return mounts.equals(that.mounts);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + Objects.hashCode(options);
        result = 31 * result + stage.hashCode();
        result = 31 * result + progress.hashCode();
        result = 31 * result + mounts.hashCode();
        return result;
    }

    /**
     * Under Jackson's default enum handling these are written and read by constant name.
     */
    public static enum Stage {
        PREPARING,
        SCANNING,
        REHYDRATING,
        UPLOADING,
        STUBBING,
        FINALISING
    }
}
