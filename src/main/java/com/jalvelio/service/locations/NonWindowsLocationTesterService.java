/*
 * Checks that a folder can be accessed on hosts where NotWindowsCondition enables this bean.
 * Network paths are refused up front; any other path is parsed into a TreePath and handed to the
 * caller's AccessAspect, which decides what access means. Any IOException the aspect raises
 * becomes an InvalidPathException with a localized title and the original message.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(value = NotWindowsCondition.class)
public class NonWindowsLocationTesterService implements LocationTesterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(NonWindowsLocationTesterService.class);
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;

    public NonWindowsLocationTesterService(StringResource strRes, TreePathFactory treePathFactory) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
    }

    /**
     * The network check runs before parsing, so a network path is refused with its own localized
     * message instead of reaching the aspect.
     */
    @Override
    public void testAccess(Path folder, Supplier<Optional<CredentialsModel>> credentialsModelSupplier, Supplier<Optional<UUID>> savedIdSupplier, FileTesterService.AccessAspect aspect, boolean useLegacyTraversal) throws InvalidPathException {
        String path = folder.toString();
        checkIsNotNetworkPath(path);

        TreePath treePath = treePathFactory.parse(path);
        try {
            aspect.test(treePath);
        } catch (IOException ex) {
            // The exception text is logged with its stack trace and is also reused as the
            // user-facing detail.
            String msg = ex.getMessage();
            LOGGER.error(msg, ex);
            throw new InvalidPathException(strRes.getString("location.invalid.location.title"), msg);
        }
    }

    /**
     * Always throws UnsupportedOperationException, so callers on these hosts must not compare
     * credentials.
     */
    @Override
    public boolean credentialsIsSame(CredentialsModel newCredentials, Supplier<Optional<UUID>> saveCredentialUuid) {
        throw new UnsupportedOperationException("Presently credentials is not supported for Non windows locations");
    }

    private void checkIsNotNetworkPath(String path) throws InvalidPathException {
        if (NetworkPath.isNetworkPath(path)) {
            throw new InvalidPathException(strRes.getString("location.invalid.location.title"),
                    MessageFormat.format(strRes.getString("location.invalid.path.network"), path));
        }
    }
}
