package com.talrotro.model;

import com.jalvelio.common.config.ConfigPath;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Watches the config folder, where {@link ModelIO} stores the models, on one daemon thread. A
 * created, modified or deleted model file whose content differs from what was last seen posts the
 * registered event on the EventBus; repeated file system events for one write (a move over the old
 * file reports both a create and a modify on some systems) post once.
 */
@Component
public class FileModelMonitor implements ModelMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileModelMonitor.class);

    private final ConfigPath configPath;
    private final EventBus eventBus;
    /**
     * Keyed by file name in the config folder. Registration runs on the caller's thread while the
     * watch thread reads, hence a concurrent map.
     */
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    /**
     * Guards watchService and watchThread, so only one watch is started for all models.
     */
    private final Object lock = new Object();
    private WatchService watchService;
    private Thread watchThread;

    private static class Registration {
        private final Function<String, ? extends ModelChangedEvent> eventFactory;
        /**
         * Only the watch thread changes this, under the registration's own monitor.
         */
        private Optional<HashCode> lastSeen;

        Registration(Function<String, ? extends ModelChangedEvent> eventFactory, Optional<HashCode> lastSeen) {
            this.eventFactory = eventFactory;
            this.lastSeen = lastSeen;
        }
    }

    @Autowired
    public FileModelMonitor(ConfigPath configPath, EventBus eventBus) {
        this.configPath = configPath;
        this.eventBus = eventBus;
    }

    @Override
    public void registerModelMonitor(String modelName, Function<String, ? extends ModelChangedEvent> eventFactory) {
        Preconditions.checkNotNull(modelName, "modelName");
        Preconditions.checkNotNull(eventFactory, "eventFactory");
        Path folder = configPath.get();
        // The content at registration is the baseline: only later changes are posted.
        registrations.put(modelName, new Registration(eventFactory, hash(folder.resolve(modelName))));
        try {
            startWatching(folder);
            LOGGER.debug("monitoring model {} in {}", modelName, folder);
        } catch (IOException e) {
            // The failure is logged, not thrown; the registration stays, and the next registration
            // tries again to start the watch.
            LOGGER.error("could not monitor model {} in {}", modelName, folder, e);
        }
    }

    private void startWatching(Path folder) throws IOException {
        synchronized (lock) {
            if (watchService != null) {
                return;
            }
            // The folder must exist before a watch can be registered on it.
            Files.createDirectories(folder);
            WatchService service = folder.getFileSystem().newWatchService();
            folder.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE);
            watchService = service;
            // The thread works on the service and folder it was given, not on the watchService
            // field, which close sets to null.
            watchThread = new Thread(() -> watch(service, folder), "ModelMonitor");
            watchThread.setDaemon(true);
            watchThread.start();
        }
    }

    private void watch(WatchService service, Path folder) {
        try {
            while (true) {
                WatchKey key = service.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        // Events were lost: every model is checked against what was last seen.
                        registrations.keySet().forEach(name -> check(folder, name));
                    } else if (event.context() instanceof Path) {
                        String name = ((Path) event.context()).getFileName().toString();
                        if (registrations.containsKey(name)) {
                            check(folder, name);
                        }
                    }
                }
                // Without reset the key delivers no further events; false means the folder can no
                // longer be watched.
                if (!key.reset()) {
                    LOGGER.warn("model folder {} is no longer watched", folder);
                    return;
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            LOGGER.debug("model monitor stopped");
        }
    }

    private void check(Path folder, String modelName) {
        Registration registration = registrations.get(modelName);
        // The file is read before taking the lock, so the lock is held only to compare and update.
        Optional<HashCode> current = hash(folder.resolve(modelName));
        synchronized (registration) {
            if (current.equals(registration.lastSeen)) {
                return;
            }
            registration.lastSeen = current;
        }
        LOGGER.debug("model {} changed", modelName);
        // Posted outside the lock, once per distinct content; deleting a file posts too, since its
        // hash becomes empty.
        eventBus.post(registration.eventFactory.apply(modelName));
    }

    /**
     * @return the hash of the file's content; empty when there is no file (or it cannot be read
     *     right now, as while it is being replaced)
     */
    private static Optional<HashCode> hash(Path file) {
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Hashing.sha256().hashBytes(Files.readAllBytes(file)));
        } catch (IOException e) {
            LOGGER.debug("could not read model file {}", file, e);
            return Optional.empty();
        }
    }

    @PreDestroy
    public void close() throws IOException {
        synchronized (lock) {
            if (watchService != null) {
                // Closing the service ends the blocked take; afterwards a new registration starts
                // a fresh watch.
                watchService.close();
                watchThread.interrupt();
                watchService = null;
            }
        }
    }
}
