package com.jalvelio.network;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.sun.jna.platform.win32.WinError;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects the shares of the paths it is given, once each. A share with no credentials needs no
 * connection: it is read with the identity of the process. Closing disconnects the shares this
 * manager connected, when it was made to.
 */
class DefaultNetworkConnectionManager implements NetworkConnectionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNetworkConnectionManager.class);

    private final NetworkCredentialsManager credentialsManager;
    /** Credentials by lower-case share root. */
    private final Map<String, CredentialsModel> shareCredentials;
    private final boolean disconnectOnClose;
    private final StringResource strRes;

    /** Share roots this manager connected, by lower-case share root. */
    private final Map<String, String> connectedShares = new LinkedHashMap<>();

    DefaultNetworkConnectionManager(NetworkCredentialsManager credentialsManager,
                                    Map<String, CredentialsModel> shareCredentials,
                                    boolean disconnectOnClose,
                                    StringResource strRes) {
        this.credentialsManager = Preconditions.checkNotNull(credentialsManager, "credentialsManager");
        // The map is copied, so later changes to the caller's map do not reach this manager. Keys
        // must already be lower case, because lookups use lower case.
        this.shareCredentials = ImmutableMap.copyOf(shareCredentials);
        this.disconnectOnClose = disconnectOnClose;
        this.strRes = strRes;
    }

    /**
     * @return true when the path is local, needs no connection, or its share is connected
     */
    @Override
    public boolean connect(Path path) {
        Preconditions.checkNotNull(path, "path");
        String pathString = path.toString();
        if (!NetworkPath.isNetworkPath(pathString)) {
            return true;
        }
        // A network path that names no share, for example just \\server, is reported as not
        // connected.
        return shareRoot(pathString)
                .map(root -> connectShare(root, configuredCredentials(root)))
                .orElse(false);
    }

    @Override
    public boolean connect(TreePath path) {
        Preconditions.checkNotNull(path, "path");
        if (!NetworkPath.isNetworkPath(path)) {
            return true;
        }
        return shareRoot(path.getRoot().getName())
                .map(root -> connectShare(root, configuredCredentials(root)))
                .orElse(false);
    }

    /**
     * Connects a location with its own credentials, or with the configured ones when it has none.
     *
     * @throws IllegalArgumentException when the location is not a network share path
     * @throws IllegalStateException    when the share cannot be connected
     */
    @Override
    public void connectAlternativeNetworkLocation(NetworkConfiguration networkConfiguration) {
        Preconditions.checkNotNull(networkConfiguration, "networkConfiguration");
        String networkPath = networkConfiguration.getNetworkPath();
        String root = shareRoot(networkPath)
                .orElseThrow(() -> new IllegalArgumentException("Not a network share path: " + networkPath));
        // A username with no password connects with an empty password.
        Optional<CredentialsModel> credentials = networkConfiguration.getUsername()
                .map(username -> new CredentialsModel(username, networkConfiguration.getPassword().orElse("")));
        // The location's own credentials win. The configured ones are used only when it has no
        // username.
        int code = connectShareCode(root, credentials.isPresent() ? credentials : configuredCredentials(root));
        // Unlike connect, a failure here throws instead of returning false.
        if (!isConnected(root, code)) {
            throw new IllegalStateException(strRes.format("network.connection.failed.0.1", root, code));
        }
    }

    private Optional<CredentialsModel> configuredCredentials(String root) {
        // The lookup is case-insensitive, so \\Srv\Data and \\srv\data find the same credentials.
        return Optional.ofNullable(shareCredentials.get(root.toLowerCase(Locale.ROOT)));
    }

    private boolean connectShare(String root, Optional<CredentialsModel> credentials) {
        int code = connectShareCode(root, credentials);
        if (isConnected(root, code)) {
            return true;
        }
        LOGGER.warn(strRes.format("network.connection.failed.0.1", root, code));
        return false;
    }

    /**
     * @return the result of connecting, ERROR_SUCCESS as well when no connection was needed
     */
    private synchronized int connectShareCode(String root, Optional<CredentialsModel> credentials) {
        // This is synchronized with close, so the record of connected shares matches the actual
        // connections. A lower-case key makes differently cased paths connect only once.
        String key = root.toLowerCase(Locale.ROOT);
        // No credentials means nothing to connect. This is reported as success but not recorded,
        // so close never disconnects such a share.
        if (connectedShares.containsKey(key) || credentials.isEmpty()) {
            return WinError.ERROR_SUCCESS;
        }
        int code = credentialsManager.connectNetwork(root, credentials);
        if (code == WinError.ERROR_SUCCESS) {
            LOGGER.debug("Connected network share {}", root);
            // Only connections this manager made are recorded. The first spelling seen is kept for
            // disconnecting.
            connectedShares.put(key, root);
        }
        return code;
    }

    private static boolean isConnected(String root, int code) {
        switch (code) {
            case WinError.ERROR_SUCCESS:
                return true;
            case WinError.ERROR_SESSION_CREDENTIAL_CONFLICT:
            case WinError.ERROR_ALREADY_ASSIGNED:
            case WinError.ERROR_DEVICE_ALREADY_REMEMBERED:
                // connected before, by someone else: used as it is and left connected
                LOGGER.debug("Network share {} already connected ({})", root, code);
                return true;
            default:
                return false;
        }
    }

    @Override
    public synchronized void close() {
        if (disconnectOnClose) {
            // A failed disconnect is logged, and the remaining shares are still disconnected.
            for (String root : connectedShares.values()) {
                try {
                    credentialsManager.disconnectNetwork(root);
                    LOGGER.debug("Disconnected network share {}", root);
                } catch (RuntimeException ex) {
                    LOGGER.debug("Could not disconnect network share {}", root, ex);
                }
            }
        } else if (!connectedShares.isEmpty()) {
            LOGGER.debug("Leaving network shares connected: {}", connectedShares.values());
        }
        // The record is cleared either way, so a second close does nothing and a later connect
        // connects again.
        connectedShares.clear();
    }

    /**
     * @return the \\server\share part of a UNC path, or empty when it names no share
     */
    static Optional<String> shareRoot(String uncPath) {
        // A leading double backslash is required. After it, either slash separates parts.
        if (uncPath == null || !uncPath.startsWith("\\\\")) {
            return Optional.empty();
        }
        // limit(3) keeps server and share apart from the rest. For example, \\srv\data\a\b splits
        // into [srv, data, a\b] and gives \\srv\data. Doubled separators are skipped.
        List<String> parts = Splitter.on(CharMatcher.anyOf("\\/")).omitEmptyStrings().limit(3)
                .splitToList(uncPath.substring(2));
        if (parts.size() < 2) {
            return Optional.empty();
        }
        return Optional.of("\\\\" + parts.get(0) + "\\" + parts.get(1));
    }
}
