/*
 * Walks a stream of mount entries one at a time, stubbing each and reporting the outcome of each
 * to handler lists. The nested Builder gathers the entry stream, an optional cancellation token
 * and the success and failure handlers, and build() freezes them into a calculation; execute()
 * then drives the whole run. For each entry, the cancellation check comes first, then the stub
 * attempt, then exactly one event: a SuccessEvent with the freed bytes, or a FailureEvent holding
 * the IOException.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Turns each entry of one mount into a stub in turn, reporting success or failure of each to the
 * registered handlers. A failed entry does not stop the entries after it.
 */
class StubCalculation {

    /**
     * Consumed by execute(): a Stream takes one terminal operation, so each instance can run only
     * once, and a second execute() throws IllegalStateException.
     */
    private final Stream<StubInput.Mount.Entry>             entries;
    /**
     * CancellationToken.DISABLED unless the builder was given another token.
     */
    private final CancellationToken                         cancellationToken;
    /**
     * Handlers run in the order they were added to the builder.
     */
    private final ImmutableList<Consumer<SuccessEvent>>     successHandlers;
    private final ImmutableList<Consumer<FailureEvent>>     failureHandlers;



    private StubCalculation(
        Stream<StubInput.Mount.Entry> entries,
        CancellationToken cancellationToken,
        ImmutableList<Consumer<SuccessEvent>> successHandlers,
        ImmutableList<Consumer<FailureEvent>> failureHandlers
    ) {
        this.entries = entries;
        this.cancellationToken = cancellationToken;
        this.successHandlers = successHandlers;
        this.failureHandlers = failureHandlers;
    }



    void execute() {
        // Only IOException is caught per entry. Any other exception, including one thrown by a
        // handler, leaves forEach and ends the run, and the remaining entries are not stubbed.
        entries.forEach(this::stub);
    }

    /**
     * Checks for cancellation before each entry, so a cancel stops the run between entries.
     */
    private void stub(StubInput.Mount.Entry entry) {
        cancellationToken.check();
        // Path, size and state are captured before stub() runs, so whichever event is emitted
        // carries the values read before the call.
        TreePath                        path  = entry.getPath();
        long                            size  = entry.size();
        StubInput.Mount.Entry.State     state = entry.getState();

        try {
            // The returned count becomes the event's saved bytes. size is the entry's own size, so
            // a report can set saved against size for each entry.
            long saved = entry.stub();
            emitSuccess(new SuccessEvent(path, size, saved, state));
        } catch(IOException ex) {
            emitFailure(new FailureEvent(path, size, state, ex));
        }
    }

    private void emitSuccess(SuccessEvent event) {
        // With no handlers registered, the event is built and dropped.
        successHandlers.forEach(handler -> handler.accept(event));
    }

    private void emitFailure(FailureEvent event) {
        failureHandlers.forEach(handler -> handler.accept(event));
    }



    static class SuccessEvent {
        private final TreePath                      path;
        private final long                          size;
        private final long                          saved;
        private final StubInput.Mount.Entry.State   state;

        SuccessEvent(TreePath path, long size, long saved, StubInput.Mount.Entry.State state) {
            this.path = path;
            this.size = size;
            this.saved = saved;
            this.state = state;
        }

        TreePath getPath() {
            return path;
        }

        long getSize() {
            return size;
        }

        /**
         * Bytes freed on disk by the stubbing, as the storage reported them.
         */
        long getSaved() {
            return saved;
        }

        StubInput.Mount.Entry.State getState() {
            return state;
        }
    }

    static class FailureEvent {
        private final TreePath                      path;
        private final long                          size;
        private final StubInput.Mount.Entry.State   state;
        private final Exception                     exception;

        FailureEvent(TreePath path, long size, StubInput.Mount.Entry.State state, Exception exception) {
            this.path = path;
            this.size = size;
            this.state = state;
            this.exception = exception;
        }

        TreePath getPath() {
            return path;
        }

        long getSize() {
            return size;
        }

        StubInput.Mount.Entry.State getState() {
            return state;
        }

        Exception getException() {
            return exception;
        }
    }



    static class Builder {
        private final Stream<StubInput.Mount.Entry> entries;

        /**
         * Guava's builder keeps duplicates, so a handler added twice is called twice per event.
         */
        private final ImmutableList.Builder<Consumer<SuccessEvent>> successHandlers = ImmutableList.builder();
        private final ImmutableList.Builder<Consumer<FailureEvent>> failureHandlers = ImmutableList.builder();

        /**
         * Holds unless cancellationToken(...) is called, so a plain builder gives a run that
         * cannot be cancelled through a token.
         */
        private CancellationToken cancellationToken = CancellationToken.DISABLED;

        Builder(Stream<StubInput.Mount.Entry> entries) {
            this.entries = entries;
        }



        Builder cancellationToken(CancellationToken cancellationToken) {
            this.cancellationToken = cancellationToken;
            return this;
        }

        Builder onNewStubCreationSucceeded(Consumer<SuccessEvent> handler) {
            successHandlers.add(handler);
            return this;
        }

        Builder onNewStubCreationFailed(Consumer<FailureEvent> handler) {
            failureHandlers.add(handler);
            return this;
        }

        StubCalculation build() {
            // build() snapshots the handler lists at this moment; handlers added afterwards reach
            // only later builds. Every calculation built from this builder shares its single entry
            // stream.
            return new StubCalculation(entries, cancellationToken, successHandlers.build(), failureHandlers.build());
        }
    }
}
