package com.jalvelio.ui.macos;

import com.google.common.base.Preconditions;

import java.awt.Desktop;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes the macOS application menu items About and Preferences to the program's own actions.
 * A {@link Handler} declares a public no-argument {@code show()} method, which is called on the
 * UI thread when the user picks the item. Where the platform has no such menu, nothing is
 * installed.
 */
public final class OSXHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(OSXHandler.class);

    /**
     * Name looked up by reflection on each handler.
     */
    static final String SHOW_METHOD = "show";

    private OSXHandler() {
    }

    /**
     * Installs the handler for the application menu's About item.
     */
    public static void aboutHandler(Handler handler) {
        // The show method is resolved before the platform check, so a handler without show() is
        // rejected even where the menu item is unsupported.
        ListenerCommand command = showCommand(handler);
        // invokeLater queues show() on the UI thread, whatever thread the platform calls the
        // handler from.
        desktopSupporting(Desktop.Action.APP_ABOUT)
                .ifPresent(desktop -> desktop.setAboutHandler(e -> SwingUtilities.invokeLater(command::doCommand)));
    }

    /**
     * Installs the handler for the application menu's Preferences (Settings) item.
     */
    public static void preferencesHandler(Handler handler) {
        ListenerCommand command = showCommand(handler);
        desktopSupporting(Desktop.Action.APP_PREFERENCES)
                .ifPresent(desktop -> desktop.setPreferencesHandler(e -> SwingUtilities.invokeLater(command::doCommand)));
    }

    private static java.util.Optional<Desktop> desktopSupporting(Desktop.Action action) {
        if (!Desktop.isDesktopSupported()) {
            LOGGER.warn("No desktop integration; '{}' menu item not handled", action);
            return java.util.Optional.empty();
        }
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(action)) {
            LOGGER.warn("The platform does not support '{}'", action);
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(desktop);
    }

    /**
     * Finds the handler's show method once, so a handler without one fails when installed rather
     * than when the user picks the menu item.
     */
    private static ListenerCommand showCommand(Handler handler) {
        Preconditions.checkNotNull(handler, "handler");
        final Method show;
        try {
            // getMethod finds only public methods, inherited ones included.
            show = handler.getClass().getMethod(SHOW_METHOD);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Handler " + handler.getClass().getName() + " has no public show()", e);
        }
        // Handlers are usually anonymous classes, which are not public themselves.
        show.setAccessible(true);
        return () -> {
            try {
                show.invoke(handler);
            } catch (IllegalAccessException e) {
                LOGGER.error("Could not call {}.show()", handler.getClass().getName(), e);
            } catch (InvocationTargetException e) {
                // The cause is logged, which is the exception thrown by show() itself.
                LOGGER.error("{}.show() failed", handler.getClass().getName(), e.getCause());
            }
        };
    }
}
