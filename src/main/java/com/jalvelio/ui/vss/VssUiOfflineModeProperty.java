package com.jalvelio.ui.vss;

import com.jalvelio.ui.UiPreconditions;
import com.google.common.base.Preconditions;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The offline retention mode of one application feature (SQL, Exchange, Hyper-V) as the UI sees
 * it. The backup service holds an {@link Impl}; tree entries hand it on as {@link ToSettable}, and a
 * controller turns it into a {@link Settable} whose changes run through the controller's own
 * command handling (read-only check, busy state, background thread).
 */
public final class VssUiOfflineModeProperty {

    private VssUiOfflineModeProperty() {
    }

    /** Reads and writes the stored mode; both are called on a background thread. */
    public interface Accessor {
        VssUiOfflineMode read();

        void write(VssUiOfflineMode mode);
    }

    public interface ToSettable {
        /**
         * @param commandRunner runs the write command the way the controller runs its commands
         */
        Settable toSettable(Consumer<Runnable> commandRunner);
    }

    public interface Settable {
        VssUiOfflineMode get();

        /** Stores the option; ignored when the current mode cannot be changed. */
        void set(VssUiOfflineMode.Option option);
    }

    public static class Impl implements ToSettable {
        private static final Logger LOGGER = LoggerFactory.getLogger(Impl.class);

        private final UiPreconditions uiPreconditions;
        private final Accessor accessor;
        /**
         * Volatile because load and write run on a background thread while get is read from the UI
         * thread.
         */
        private volatile VssUiOfflineMode value;

        public Impl(UiPreconditions uiPreconditions, VssUiOfflineMode initial, Accessor accessor) {
            this.uiPreconditions = uiPreconditions;
            this.value = Preconditions.checkNotNull(initial, "initial");
            this.accessor = Preconditions.checkNotNull(accessor, "accessor");
        }

        /** Refreshes the mode from the accessor; blocking, so it runs off the UI thread. */
        public void load() {
            // Throws unless on a background thread, since the accessor may block.
            uiPreconditions.checkBackgroundThread();
            value = accessor.read();
        }

        public VssUiOfflineMode get() {
            return value;
        }

        private void write(VssUiOfflineMode.Option option) {
            // Builds on the value at write time, so enabled and profiled are kept as they are
            // then.
            VssUiOfflineMode current = value;
            VssUiOfflineMode updated = current.withOption(option);
            // Stored before the field is updated; if the accessor throws, value keeps the old
            // mode.
            accessor.write(updated);
            value = updated;
            LOGGER.info("offline retention mode set to {}", option);
        }

        @Override
        public Settable toSettable(Consumer<Runnable> commandRunner) {
            // A null runner fails here, at conversion, rather than at the first set.
            Preconditions.checkNotNull(commandRunner, "commandRunner");
            return new Settable() {
                @Override
                public VssUiOfflineMode get() {
                    return Impl.this.get();
                }

                @Override
                public void set(VssUiOfflineMode.Option option) {
                    Preconditions.checkNotNull(option, "option");
                    // Checked on the calling thread before anything is queued: an unchangeable
                    // mode, or the option already set, queues no command.
                    VssUiOfflineMode current = Impl.this.get();
                    if (!current.isChangeable() || current.getOption() == option) {
                        return;
                    }
                    // The runner decides the thread; write must not run on the UI thread because
                    // the accessor is called there.
                    commandRunner.accept(() -> write(option));
                }
            };
        }
    }
}
