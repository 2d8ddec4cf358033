/*
 * Locates the install directory through the ExchangeInstallPath value under an HKLM environment
 * key, loads two native libraries from that directory's Bin folder and then the a5exchange JNI
 * library, and only then keeps a factory for checkers. initialise must run before createChecker:
 * installed stays null until the registry has been read, and libraryPath is set only after every
 * load succeeds. A repeat initialise after success only logs the stored path, while one after a
 * failed load retries the whole sequence.
 */
package com.talrotro.exchange.check;

import com.jalvelio.common.NativeUtils;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.SystemLoaderService;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.base.Preconditions;
import com.talrotro.NativeLoaderService;

import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeDatabaseCheckerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeDatabaseCheckerService.class);

    static final String SYSTEM_CURRENT_CONTROL_SET_CONTROL_SESSION_MANAGER_ENVIRONMENT = "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
    static final String EXCHANGE_INSTALL_PATH = "ExchangeInstallPath";

    private final StringResource strRes;

    private final NativeLoaderService nativeLoaderService;
    private final SystemLoaderService systemLoaderService;
    private final WindowsRegistryService windowsRegistryService;

    /**
     * Non-null only after all three libraries have loaded.
     */
    private ExchangeDatabaseCheckerFactory checkerFactory;
    /**
     * Null means initialise has not read the registry yet; false means the value was absent.
     */
    private Boolean installed;
    private Optional<String> libraryPath = Optional.empty();

    public ExchangeDatabaseCheckerService(NativeLoaderService nativeLoaderService, SystemLoaderService systemLoaderService, WindowsRegistryService windowsRegistryService, StringResource strRes) {
        this.nativeLoaderService = nativeLoaderService;
        this.systemLoaderService = systemLoaderService;
        this.windowsRegistryService = windowsRegistryService;
        this.strRes = strRes;
    }

    private void logInstallationPath(final String exchangeInstallPath) {
        LOGGER.info(MessageFormat.format(
                strRes.getString("exchange.install.path.found.at.0"),
                exchangeInstallPath
        ));
    }

    /**
     * Loads in a fixed order, and the first failure throws before later libraries are tried or a
     * factory is created.
     */
    private ExchangeDatabaseCheckerFactory loadCheckLibrary(final String exchangeInstallPath) throws ExchangeCheckerException {

        loadEseDll(exchangeInstallPath);

        loadChksgfilesDll(exchangeInstallPath);

        loadJniDll();

        return new ExchangeDatabaseCheckerFactory();
    }

    private void loadEseDll(String exchangeInstallPath) throws ExchangeCheckerException {
        // The path is built by plain concatenation, so the registry value must end with a
        // separator: "C:\X\" gives "C:\X\Bin\ese.dll".
        String exchangeEseDllPath = exchangeInstallPath + "Bin\\ese.dll";
        try {
            this.systemLoaderService.load(exchangeEseDllPath);
            LOGGER.debug("Exchange ese dll loaded successfully");
        } catch (Throwable ex) {
            throw new ExchangeCheckerLibraryLoadException(this.strRes, exchangeEseDllPath, ex);
        }
    }

    private void loadChksgfilesDll(String exchangeInstallPath) throws ExchangeCheckerException {
        final String exchangeCheckDllPath = exchangeInstallPath + "Bin\\chksgfiles.dll";
        try {
            this.systemLoaderService.load(exchangeCheckDllPath);
            LOGGER.debug("Exchange check dll loaded successfully");
        } catch (Throwable ex) {
            throw new ExchangeCheckerLibraryLoadException(this.strRes, exchangeCheckDllPath, ex);
        }
    }

    private void loadJniDll() throws ExchangeCheckerException {
        final NativeUtils.LibraryLoader libraryLoader = this.nativeLoaderService.create("a5exchange");
        try {
            libraryLoader.load();
            LOGGER.debug("Exchange jni dll loaded successfully");
        } catch (Throwable ex) {
            // Reports the loader's library name because this library has no install-relative path.
            throw new ExchangeCheckerLibraryLoadException(this.strRes, libraryLoader.getLibraryName(), ex);
        }
    }

    /**
     * An absent registry value is not an error here; it only records installed as false, so the
     * failure surfaces later in createChecker.
     */
    public void initialise() throws ExchangeCheckerException {
        if (libraryPath.isPresent()) {
            logInstallationPath(libraryPath.get());
        } else {
            if (!windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, SYSTEM_CURRENT_CONTROL_SET_CONTROL_SESSION_MANAGER_ENVIRONMENT, EXCHANGE_INSTALL_PATH)) {
                installed = false;
            } else {
                // Set before loading, so if a load then throws, installed is true while
                // libraryPath stays empty and createChecker fails its second state check.
                installed = true;

                String exchangeInstallPath = windowsRegistryService.getStringValue(WindowsRegistryRoot.HKLM, SYSTEM_CURRENT_CONTROL_SET_CONTROL_SESSION_MANAGER_ENVIRONMENT, EXCHANGE_INSTALL_PATH);

                logInstallationPath(exchangeInstallPath);

                checkerFactory = loadCheckLibrary(exchangeInstallPath);

                // Assigned last so that only a fully successful load marks the service
                // initialised.
                libraryPath = Optional.of(exchangeInstallPath);
            }
        }
    }

    /**
     * Each call returns a new checker owning a native handle, which the caller must close.
     */
    public ExchangeDatabaseChecker createChecker() {
        Preconditions.checkState(installed != null, "ExchangeDatabaseCheckerService needs to be initialised");
        if (!installed) {
            throw new ExchangeNotInstalledException(this.strRes);
        }
        Preconditions.checkState(libraryPath.isPresent(), "ExchangeDatabaseCheckerService needs to be initialised");

        return checkerFactory.create();
    }


}
