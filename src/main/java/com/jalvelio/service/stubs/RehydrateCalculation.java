/*
 * Walks a stream of stub entries and recalls each entry's data block by block from its item input.
 * It reports progress to the registered handler lists as started, read, success or failure events.
 * Builder collects the handlers, cancellation token, recall block size and mount disk check, and
 * build() freezes the handlers into immutable lists. For each entry a failed disk check marks the
 * entry failed without opening it; otherwise the blocks are recalled, the entry confirms its
 * rehydration, and any bytes not yet reported go out as one last read. An IOException at any step
 * becomes a failure event.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ItemRecallInfo;
import com.jalvelio.scan.ItemRehydrationInput;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.stream.Stream;

class RehydrateCalculation {

    private final MountDiskCheck            mountDiskCheck;
    private final Stream<RehydrateInput.Mount.Entry>       entries;
    private final int                       recallBlockSize;
    private final CancellationToken         cancellationToken;
    private final ImmutableList<Consumer<StartedEvent>>     startedHandlers;
    private final ImmutableList<Consumer<RehydrateEvent>>   rehydrateHandlers;
    private final ImmutableList<Consumer<SuccessEvent>>     successHandlers;
    private final ImmutableList<Consumer<FailureEvent>>     failureHandlers;

    /**
     * Set by the first disk-check failure and never cleared, so every later entry in this run
     * fails with the same exception without running the check again.
     */
    private RehydrationAbortedException rehydrationAborted;



    private RehydrateCalculation(
        MountDiskCheck mountDiskCheck,
        Stream<RehydrateInput.Mount.Entry> entries,
        int recallBlockSize,
        CancellationToken cancellationToken,
        ImmutableList<Consumer<StartedEvent>> startedHandlers,
        ImmutableList<Consumer<RehydrateEvent>> rehydrateHandlers,
        ImmutableList<Consumer<SuccessEvent>> successHandlers,
        ImmutableList<Consumer<FailureEvent>> failureHandlers
    ) {
        this.mountDiskCheck = mountDiskCheck;
        this.entries = entries;
        this.recallBlockSize = recallBlockSize;
        this.cancellationToken = cancellationToken;
        this.startedHandlers = startedHandlers;
        this.rehydrateHandlers = rehydrateHandlers;
        this.successHandlers = successHandlers;
        this.failureHandlers = failureHandlers;
    }



    /**
     * Consumes the entry stream, so a calculation can run only once; cancellationToken.check()
     * runs before each entry and before each recall block.
     */
    void execute() {
        entries.forEach(this::rehydrate);
    }

    private void rehydrate(RehydrateInput.Mount.Entry entry) {
        cancellationToken.check();
        TreePath path       = entry.getPath();
        long     total      = entry.size();
        // Bytes not yet reported as read; it starts at the entry size, and its current value is
        // what failure and success events carry as unread.
        long     remaining  = total;

        try {
            if(checksFailed()) {
                entry.failed();
                emitFailure(path, total, remaining, rehydrationAborted);
                return;
            }

            emitStarted(path, total);

            try(ItemRehydrationInput itemInput = entry.openItem(path)) {
				final long hydrationEndOffset = itemInput.getHydrationEndOffset();
                final int  blockSize          = itemInput.getBlockSize();

				//With a zero hydration end offset, recall a single block without dividing by the block size
                final int maximumRehydrationBlockCount = hydrationEndOffset == 0L ? 1 : Math.max(1, recallBlockSize / blockSize);

                // Each recall starts from the block index the previous call returned, and the loop
                // stops once a recall reports a block count of zero.
                for(ItemRecallInfo state = new ItemRecallInfo(0, maximumRehydrationBlockCount); state.getBlockCount() > 0; ) {
                    cancellationToken.check();

                    ItemRecallInfo result = itemInput.recall(state);
                    // Bytes read come from how far the block index advanced, capped by remaining
                    // so a short last block is not over-counted; moving from index 0 to 16 with
                    // blockSize 65536 reports 1048576 bytes, or fewer if less remains.
                    long read             = Math.min(remaining, (result.getBlockIndex() - state.getBlockIndex()) * blockSize);
                    remaining             -= read;
                    emitRead(path, read);

                    // The next request is capped at maximumRehydrationBlockCount even when the
                    // recall result asks for more blocks.
                    state                  = new ItemRecallInfo(result.getBlockIndex(), Math.min(result.getBlockCount(), maximumRehydrationBlockCount));
                }
            }

            entry.confirmStubRehydration();

            // Bytes the block reads did not cover are reported as one final read, so the read
            // events for the entry add up to total and the success event carries zero unread.
            if(remaining > 0L) {
                emitRead(path, remaining);
                remaining = 0L;
            }

            entry.succeeded();
            emitSuccess(path, total, remaining);
        } catch(IOException ex) {
            entry.failed();
            emitFailure(path, total, remaining, ex);
        }
    }

    /**
     * Once a failure is stored, returns true without calling mountDiskCheck again; any other
     * unchecked exception from check() propagates out of rehydrate and execute, since rehydrate
     * catches only IOException.
     */
    private boolean checksFailed() {
        if(rehydrationAborted != null) {
            return true;
        }

        try {
            mountDiskCheck.check();
        } catch(RehydrationAbortedException ex) {
            rehydrationAborted = ex;
            return true;
        }

        return false;
    }

    private void emitStarted(TreePath path, long total) {
        StartedEvent event = new StartedEvent(path, total);
        startedHandlers.forEach(handler -> handler.accept(event));
    }

    private void emitRead(TreePath path, long read) {
        RehydrateEvent event = new RehydrateEvent(path, read);
        rehydrateHandlers.forEach(handler -> handler.accept(event));
    }

    private void emitSuccess(TreePath path, long total, long unread) {
        SuccessEvent event = new SuccessEvent(path, total, unread);
        successHandlers.forEach(handler -> handler.accept(event));
    }

    private void emitFailure(TreePath path, long total, long unread, Exception exception) {
        FailureEvent event = new FailureEvent(path, total, unread, exception);
        failureHandlers.forEach(handler -> handler.accept(event));
    }



    static class StartedEvent {
        private final TreePath  path;
        private final long      total;

        StartedEvent(TreePath path, long total) {
            this.path = path;
            this.total = total;
        }

        TreePath getPath() {
            return path;
        }

        long getTotal() {
            return total;
        }
    }

    static class RehydrateEvent {
        private final TreePath  path;
        private final long      read;

        RehydrateEvent(TreePath path, long read) {
            this.path = path;
            this.read = read;
        }

        TreePath getPath() {
            return path;
        }

        long getRead() {
            return read;
        }
    }

    static class SuccessEvent {
        private final TreePath  path;
        private final long      size;
        private final long      remaining;

        SuccessEvent(TreePath path, long size, long remaining) {
            this.path = path;
            this.size = size;
            this.remaining = remaining;
        }

        TreePath getPath() {
            return path;
        }

        long getSize() {
            return size;
        }

        long getRemaining() {
            return remaining;
        }
    }

    static class FailureEvent {
        private final TreePath  path;
        private final long      size;
        private final long      unread;
        private final Exception exception;

        FailureEvent(TreePath path, long size, long unread, Exception exception) {
            this.path = path;
            this.size = size;
            this.unread = unread;
            this.exception = exception;
        }

        TreePath getPath() {
            return path;
        }

        long getSize() {
            return size;
        }

        long getUnread() {
            return unread;
        }

        Exception getException() {
            return exception;
        }
    }



    /**
     * Handlers of each event type are called in the order they were added; the cancellation token
     * defaults to CancellationToken.DISABLED when none is set.
     */
    static class Builder {
        private final Stream<RehydrateInput.Mount.Entry>	entries;
        private final int                   recallBlockSize;

        private final ImmutableList.Builder<Consumer<StartedEvent>> startedHandlers	    = ImmutableList.builder();
        private final ImmutableList.Builder<Consumer<RehydrateEvent>>   rehydrateHandlers= ImmutableList.builder();
        private final ImmutableList.Builder<Consumer<SuccessEvent>>     successHandlers	= ImmutableList.builder();
        private final ImmutableList.Builder<Consumer<FailureEvent>>     failureHandlers	= ImmutableList.builder();


        private CancellationToken cancellationToken = CancellationToken.DISABLED;
		private MountDiskCheck mountCheck;

        public Builder(Stream<RehydrateInput.Mount.Entry> entries, int recallBlockSize, MountDiskCheck mountDiskCheck) {
            this.entries = entries;
            this.recallBlockSize = recallBlockSize;
            this.mountCheck = mountDiskCheck;
        }



        Builder cancellationToken(CancellationToken cancellationToken) {
            this.cancellationToken = cancellationToken;
            return this;
        }

        Builder onStartedStub(Consumer<StartedEvent> handler) {
            startedHandlers.add(handler);
            return this;
        }

        Builder onRehydrateStub(Consumer<RehydrateEvent> handler) {
            rehydrateHandlers.add(handler);
            return this;
        }

        Builder onSuccessStub(Consumer<SuccessEvent> handler) {
            successHandlers.add(handler);
            return this;
        }

        Builder onFailureStub(Consumer<FailureEvent> handler) {
            failureHandlers.add(handler);
            return this;
        }

        /**
         * Each call builds new immutable lists from the handlers added so far, but every
         * calculation built shares the same entry stream.
         */
        RehydrateCalculation build() {
            return new RehydrateCalculation(
                    mountCheck, entries, recallBlockSize, cancellationToken, startedHandlers.build(), rehydrateHandlers.build(),
                successHandlers.build(), failureHandlers.build());
        }
    }
}
