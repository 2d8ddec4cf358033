/*
 * Groups up to five optional script slots. The pre slot holds a PreScriptModel; the other four
 * hold SimpleScriptModel. Jackson builds it from the annotated constructor. Builder offers a
 * nullable, mutable form: builder(model) unwraps an existing instance's Optionals into plain
 * fields, the setters replace them, and build() wraps them back with Optional.ofNullable.
 * anyEnabled reports whether any filled slot is enabled and is kept out of JSON.
 */
package com.jalvelio.dto.scripts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ScriptTaskModel {
    /**
     * The constructor stores these Optionals unchanged. The no-arg constructor and build() always
     * supply non-null Optionals, and anyEnabled and equals depend on that.
     */
    private final Optional<PreScriptModel> pre;
    private final Optional<SimpleScriptModel> beforeSnapshotStart;
    private final Optional<SimpleScriptModel> afterSnapshotStart;
    private final Optional<SimpleScriptModel> afterSnapshotClose;

    private final Optional<SimpleScriptModel> post;

    public ScriptTaskModel() {
        // Every slot is empty, so anyEnabled returns false for this instance.
        this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    @JsonCreator
    public ScriptTaskModel(@JsonProperty("pre") final Optional<PreScriptModel> pre,
                           @JsonProperty("beforeSnapshotStart") final Optional<SimpleScriptModel> beforeSnapshotStart,
                           @JsonProperty("afterSnapshotStart") final Optional<SimpleScriptModel> afterSnapshotStart,
                           @JsonProperty("afterSnapshotClose") final Optional<SimpleScriptModel> afterSnapshotClose,
                           @JsonProperty("post") final Optional<SimpleScriptModel> post) {
        this.pre = pre;
        this.beforeSnapshotStart = beforeSnapshotStart;
        this.afterSnapshotStart = afterSnapshotStart;
        this.afterSnapshotClose = afterSnapshotClose;
        this.post = post;
    }

    public Optional<PreScriptModel> getPre() {
        return pre;
    }

    public Optional<SimpleScriptModel> getBeforeSnapshotStart() {
        return beforeSnapshotStart;
    }

    public Optional<SimpleScriptModel> getAfterSnapshotStart() {
        return afterSnapshotStart;
    }

    public Optional<SimpleScriptModel> getAfterSnapshotClose() {
        return afterSnapshotClose;
    }

    public Optional<SimpleScriptModel> getPost() {
        return post;
    }

    @JsonIgnore
    public boolean anyEnabled() {
        // Empty slots are skipped and the first enabled script ends the search. For example, a
        // disabled pre and an enabled post give true; all slots empty gives false.
        return Stream.of(pre, beforeSnapshotStart, afterSnapshotStart, afterSnapshotClose, post)
                .filter(Optional::isPresent)
                .anyMatch(script -> script.get().isEnabled());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScriptTaskModel that)) {
            return false;
        }
        // Optional.equals compares the wrapped values, so two models are equal only when each slot
        // is empty in both or holds equal scripts.
        return Objects.equals(pre, that.pre) && Objects.equals(beforeSnapshotStart, that.beforeSnapshotStart) && Objects.equals(afterSnapshotStart, that.afterSnapshotStart) && Objects.equals(afterSnapshotClose, that.afterSnapshotClose) && Objects.equals(post, that.post);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pre, beforeSnapshotStart, afterSnapshotStart, afterSnapshotClose, post);
    }

    @Override
    public String toString() {
        return "ScriptTaskModel{" +
                "pre=" + pre +
                ", beforeSnapshotStart=" + beforeSnapshotStart +
                ", afterSnapshotStart=" + afterSnapshotStart +
                ", afterSnapshotClose=" + afterSnapshotClose +
                ", post=" + post +
                '}';
    }


    public static Builder builder() {
        // With no source model, every field stays null, so build() without setters gives a model
        // with all five slots empty.
        return new Builder(null);
    }

    public static Builder builder(final ScriptTaskModel model) {
        return new Builder(model);
    }

    public static class Builder {
        private PreScriptModel pre;
        private SimpleScriptModel beforeSnapshotStart;
        private SimpleScriptModel afterSnapshotStart;
        private SimpleScriptModel afterSnapshotClose;
        private SimpleScriptModel post;

        private Builder(final ScriptTaskModel model) {
            // A null model leaves every field null, which is the path used by builder().
            if (model == null) {
                return;
            }
            // orElse(null) turns an empty slot into null; build() maps that null back to
            // Optional.empty(), so an unchanged builder reproduces an equal model.
            this.pre = model.pre.orElse(null);
            this.beforeSnapshotStart = model.beforeSnapshotStart.orElse(null);
            this.afterSnapshotStart = model.afterSnapshotStart.orElse(null);
            this.afterSnapshotClose = model.afterSnapshotClose.orElse(null);
            this.post = model.post.orElse(null);
        }

        public Builder pre(final PreScriptModel pre) {
            // Passing null empties this slot in the model that build() produces.
            this.pre = pre;
            return this;
        }

        public Builder beforeSnapshotStart(final SimpleScriptModel beforeSnapshotStart) {
            this.beforeSnapshotStart = beforeSnapshotStart;
            return this;
        }

        public Builder afterSnapshotStart(final SimpleScriptModel afterSnapshotStart) {
            this.afterSnapshotStart = afterSnapshotStart;
            return this;
        }

        public Builder afterSnapshotClose(final SimpleScriptModel afterSnapshotClose) {
            this.afterSnapshotClose = afterSnapshotClose;
            return this;
        }

        public Builder post(final SimpleScriptModel post) {
            this.post = post;
            return this;
        }

        public ScriptTaskModel build() {
            // Each call creates a new model from the builder's current fields, so calling build()
            // again after more setters gives a separate instance.
            return new ScriptTaskModel(
                    Optional.ofNullable(pre),
                    Optional.ofNullable(beforeSnapshotStart),
                    Optional.ofNullable(afterSnapshotStart),
                    Optional.ofNullable(afterSnapshotClose),
                    Optional.ofNullable(post)
            );
        }
    }
}
