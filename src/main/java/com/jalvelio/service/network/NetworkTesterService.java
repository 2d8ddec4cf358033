package com.jalvelio.service.network;

import com.jalvelio.common.NetworkService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.authentication.InvalidCredentialsException;
import com.jalvelio.service.files.StorageSystemFactory;
import com.google.common.base.Preconditions;
import com.sun.jna.platform.win32.WinError;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tests that a network share can be reached: connects with the given credentials, locates the path
 * on the share with the share's traversal mode, runs the requested access test and disconnects
 * again. The process identity is reverted after every test.
 */
@Component
public class NetworkTesterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkTesterService.class);

    private final StringResource strRes;
    private final NetworkService networkService;
    private final StorageSystemFactory storageSystemFactory;
    private final TreePathFactory treePathFactory;
    private final FileTesterService fileTesterService;

    @Autowired
    public NetworkTesterService(StringResource strRes, NetworkService networkService,
                                StorageSystemFactory storageSystemFactory, TreePathFactory treePathFactory,
                                FileTesterService fileTesterService) {
        this.strRes = strRes;
        this.networkService = networkService;
        this.storageSystemFactory = storageSystemFactory;
        this.treePathFactory = treePathFactory;
        this.fileTesterService = fileTesterService;
    }

    /**
     * Tests that the share can be connected to and read.
     *
     * @throws InvalidCredentialsException when the share rejects the credentials
     * @throws NetworkFailureException     when the share cannot be reached or read
     */
    public void testNetworkShare(String volumePath, Optional<CredentialsModel> credentials, boolean useLegacyTraversal)
            throws InvalidCredentialsException, NetworkFailureException {
        try {
            testNetworkShare(volumePath, credentials, fileTesterService.new FileReadAccess(), useLegacyTraversal);
        } catch (CredentialsRejectedException ex) {
            throw new InvalidCredentialsException(ex.getMessage());
        } catch (NetworkFailureException ex) {
            throw ex;
        } catch (IOException ex) {
            LOGGER.debug("Network share test failed for {}", volumePath, ex);
            // Every other IO failure, including a failed locate or access test, is reported as an
            // inaccessible share with the cause's message.
            throw new NetworkFailureException(strRes.format("add.network.volume.inaccessible.0", ex.getMessage()));
        }
    }

    /**
     * Tests the given access to a path on a share. A rejected logon, an unreachable share and a
     * failed access test all end in an IOException whose message is meant for the user.
     */
    public void testNetworkShare(String path, Optional<CredentialsModel> credentials,
                                 FileTesterService.AccessAspect aspect, boolean useLegacyTraversal) throws IOException {
        Preconditions.checkNotNull(path, "path");
        Preconditions.checkNotNull(aspect, "aspect");
        TreePath treePath = treePathFactory.parse(path);
        // The root of the parsed path is the share itself. It is what gets connected and
        // registered as a network volume.
        String sharePath = treePath.getRoot().getName();

        // login is called before the try, so revert in the finally block only runs once login has
        // returned.
        networkService.login();
        // -1 is not ERROR_SUCCESS. With no credentials, or when connecting throws, the finally
        // block leaves the connection alone.
        int connectionCode = -1;
        try {
            if (credentials.isPresent()) {
                CredentialsModel credentialsModel = credentials.get();
                connectionCode = networkService.connectToNetwork(sharePath, credentialsModel.getUsername(),
                        credentialsModel.getPassword());
                // Without credentials no connection is made here, and the share is reached with
                // whatever access the process already has.
                checkConnectionCode(sharePath, connectionCode);
            }
            StorageSystem storageSystem = storageSystemFactory.getStorageSystem();
            NetworkVolume volume = storageSystem.addNetworkVolume(sharePath);
            // The traversal mode is set before locate, so the path is found the same way the share
            // will be traversed later.
            volume.setUseLegacyTraversal(useLegacyTraversal);
            storageSystem.getVolumeEntrySystem(volume, treePath).locate(treePath);
            aspect.test(treePath);
        } finally {
            // only disconnect a connection this test made
            if (connectionCode == WinError.ERROR_SUCCESS) {
                networkService.disconnectFromNetwork(sharePath);
            }
            networkService.revert();
        }
    }

    /**
     * A connection that already exists under other credentials (ERROR_SESSION_CREDENTIAL_CONFLICT)
     * is used as it is; logon and password failures reject the credentials; any other code means the
     * share cannot be reached.
     */
    private void checkConnectionCode(String sharePath, int connectionCode) throws IOException {
        switch (connectionCode) {
            case WinError.ERROR_SUCCESS:
            // A credential conflict keeps the connection that already exists. The code is not
            // ERROR_SUCCESS, so that connection is not disconnected afterwards.
            case WinError.ERROR_SESSION_CREDENTIAL_CONFLICT:
                return;
            case WinError.ERROR_LOGON_FAILURE:
            case WinError.ERROR_INVALID_PASSWORD:
            // Access denied counts as rejected credentials, not as an unreachable share.
            case WinError.ERROR_ACCESS_DENIED:
                throw new CredentialsRejectedException(strRes.format("network.credentials.rejected.0", sharePath));
            default:
                // The share path and the raw error code are placed in the message so the user can
                // see which connection failed and why.
                throw new NetworkFailureException(strRes.format("add.network.volume.inaccessible.0",
                        strRes.format("network.connection.failed.0.1", sharePath, connectionCode)));
        }
    }

    /**
     * The share refused the logon; kept apart from other IO failures so the share test can report
     * it as invalid credentials.
     */
    private static class CredentialsRejectedException extends IOException {
        CredentialsRejectedException(String message) {
            super(message);
        }
    }
}
