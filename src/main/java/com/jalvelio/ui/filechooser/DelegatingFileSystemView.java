/*
 * Runs each file system query of ProxyFileSystemView on a worker thread while the calling thread
 * waits in an AWT secondary loop, so the event queue keeps dispatching during the query. Each
 * override wraps the matching superclass call in getInSecondaryLoop. @Primary makes Spring pick
 * this bean when several candidates of its type exist.
 */
package com.jalvelio.ui.filechooser;

import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.dto.browse.FileDesc;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.File;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Primary
@Component
public class DelegatingFileSystemView extends ProxyFileSystemView {

    public DelegatingFileSystemView(RestEndPoint restEndPoint, RestTemplate restTemplate,
                                    RestErrorInfoUtilities restErrorInfoUtilities, UiImages uiImages) {
        super(restEndPoint, restTemplate, restErrorInfoUtilities, uiImages);
    }

//region Delegating overrides run off the UI thread:

    @Override
    public File createFileObject(String path) {
        return getInSecondaryLoop(() -> super.createFileObject(path));
    }

    @Override
    public File getChild(File parent, String fileName) {
        return getInSecondaryLoop(() -> super.getChild(parent, fileName));
    }

    @Override
    public File createFileObject(File dir, String filename) {
        return getInSecondaryLoop(() -> super.createFileObject(dir, filename));
    }

    @Override
    public File[] getRoots() {
        return getInSecondaryLoop(() -> super.getRoots());
    }

    @Override
    public Optional<File> getParent(FileDesc fileDesc) {
        return getInSecondaryLoop(() -> super.getParent(fileDesc));
    }

    @Override
    public File getDefaultDirectory() {
        return getInSecondaryLoop(() -> super.getDefaultDirectory());
    }

    @Override
    public boolean isParent(File folder, File file) {
        return getInSecondaryLoop(() -> super.isParent(folder, file));
    }

//endregion

    private <T> T getInSecondaryLoop(final Supplier<T> query) {
        // enter blocks until exit is called but keeps dispatching events, so a call made from the
        // event dispatch thread leaves the UI painting and responsive.
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // Atomic references carry the result or the failure from the worker thread back to the
        // waiting caller.
        AtomicReference<T> ret = new AtomicReference<>();
        AtomicReference<RuntimeException> error = new AtomicReference<>();

        ThreadControl control = ThreadControl.INSTANCE;
        Thread worker = control.newThread(() -> {
            try {
                ret.set(query.get());
            } catch (RuntimeException e) {
                error.set(e);
            } finally {
                // Placed in finally so the caller is released even when the query throws.
                loop.exit();
            }
        }, "filesystem-view");
        worker.start();
        loop.enter();
        if (error.get() != null) {
            // A RuntimeException raised by the query is rethrown on the caller's thread.
            throw error.get();
        }
        return ret.get();
    }
}
