/*
 * Resolves an application's startup directories once, in the constructor, and keeps them in final
 * fields that the getters return unchanged. The setup properties file is read first and yields the
 * config, shared data, default log and brand directories plus an optional group; the optional
 * a5backup.properties inside the config directory may then override the log directory. The order
 * matters because the default log directory falls back under the shared data directory, and the
 * log directory lookup needs the config directory. Failures surface as a StartupFailedException
 * carrying a message key.
 */
package com.jalvelio.shared.startup;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

public class DefaultAppLocations implements AppLocations {

    /**
     * System property that, when non-empty, replaces the default setup file path; see
     * resolveSetupLocationPath.
     */
    private static final String SETUP_LOCATION_KEY = "com.talrotro.setup";
    
    private static final String CONFIG_DIR_KEY = "config.dir";
    private static final String DEFAULT_LOG_DIR_KEY = "default.log.dir";
    private static final String DATA_DIR_KEY = "shared.program.data.dir";
    private static final String BRAND_DIR_KEY = "brand.dir";
    private static final String GROUP_KEY = "group";
    private static final String LOG_DIR_KEY = "log.dir";

    private static final String SETUP_PROPERTIES_FILE = "setup.properties";
    private static final String A5BACKUP_PROPERTIES_FILE = "a5backup.properties";

    private static final String FALLBACK_LOG_DIR = "logs";

    private final File installDir;

    private final File sharedProgramDataDir;
    private final File configDir;
    private final File defaultLogDir;
    private final File logDir;
    private final File libraryDir;
    private final File brandDir;
    private final String group;

    private final Path setupPropertiesFileLocation;

    public DefaultAppLocations() {
        // Uses the process working directory as the install directory, so the result depends on
        // where the JVM was launched.
        this(new File(System.getProperty("user.dir")));
    }

    /**
     * The return value of mkdirs is ignored below because the isDirectory check after it detects a
     * failed creation.
     */
    @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    public DefaultAppLocations(File installDir) throws StartupFailedException {
        this.installDir = installDir;
        
        this.libraryDir =  new File(this.installDir, "lib");
        
        // A non-empty com.talrotro.setup system property overrides the default of setup.properties
        // inside the install directory.
        setupPropertiesFileLocation = resolveSetupLocationPath(installDir);

        // Load the setup.properties file
        try(Reader r = Files.newBufferedReader(setupPropertiesFileLocation)) {
            Properties props = new Properties();
            props.load(r);

            // The configuration directory
            if( props.containsKey(CONFIG_DIR_KEY) ) {
                // A relative value resolves against the process working directory, not the install
                // directory, as with every File built from a property here.
                this.configDir = new File(props.getProperty(CONFIG_DIR_KEY));
            } else {
                this.configDir = installDir;
            }
            
            // Only the config directory is checked for existence; the shared data and brand
            // directories are accepted even if missing.
            if( !this.configDir.isDirectory() ) {
                throw new StartupFailedException(
                        "startup.invalid.config.dir",
                        "Configuration directory '" + this.configDir + "' does not exist");
            }

            // The shared data directory is the one required key, since the default log directory
            // fallback is built under it.
            if( !props.containsKey(DATA_DIR_KEY) ) {
                throw new StartupFailedException(
                        "startup.invalid.data.dir",
                        "Shared data directory not set in setup.properties");
            }
            
            String dataDir = props.getProperty(DATA_DIR_KEY);
            
            // Windows specific
            String programData = System.getenv("ProgramData");
            if(null != programData) {
                // For example "%ProgramData%\app" with ProgramData set to "C:\ProgramData" becomes
                // "C:\ProgramData\app"; when the variable is unset the placeholder stays literally
                // in the path.
                dataDir = dataDir.replace("%ProgramData%", programData);
            }
            this.sharedProgramDataDir = new File(dataDir);

            // Default log directory
            if( props.containsKey(DEFAULT_LOG_DIR_KEY) ) {
                this.defaultLogDir = new File(props.getProperty(DEFAULT_LOG_DIR_KEY));
            } else {
                this.defaultLogDir = new File(this.sharedProgramDataDir, FALLBACK_LOG_DIR);
            }

            if( props.containsKey(BRAND_DIR_KEY) ) {
                this.brandDir = new File(props.getProperty(BRAND_DIR_KEY));
            } else {
                this.brandDir = new File(this.installDir, "brand");
            }

            // Null when the key is absent; getGroup turns this into an empty Optional.
            this.group = props.getProperty(GROUP_KEY);
        } catch (StartupFailedException ex) {
            // Rethrown unchanged so the specific keys above are not replaced by the generic load
            // failure below.
            throw ex;
        } catch (Exception ex) {
            // Reached for a missing or unreadable setup file and any other unexpected error while
            // parsing, all under one key.
            throw new StartupFailedException("startup.cant.load.setup.properties", "Cannot load " + SETUP_PROPERTIES_FILE, ex);
        }

        // And try and load the log directory
        this.logDir = loadLogDir(this.configDir, this.defaultLogDir);
        
        // Creates missing parent directories too; an existing plain file at this path is left
        // alone and rejected by the next check.
        if(!this.logDir.exists()){
            this.logDir.mkdirs();
        }

        if( !this.logDir.isDirectory() ) {
            throw new StartupFailedException("startup.invalid.log.dir", "Log directory '" + this.logDir + "' does not exist");
        }
    }

    private Path resolveSetupLocationPath(File installDir) {
        Path setupLocationPath = installDir.toPath().resolve(SETUP_PROPERTIES_FILE);

        String setupLocation = System.getProperty(SETUP_LOCATION_KEY);
        if (setupLocation != null && !setupLocation.isEmpty()) {
            setupLocationPath = Paths.get(setupLocation);
        }
        return setupLocationPath;
    }

    /**
     * Returns log.dir from a5backup.properties in the config directory if present, otherwise the
     * default; a missing file is not an error, but any other read failure is.
     */
    private static File loadLogDir(File configDir, File defaultLogDir) {
        try(Reader r = Files.newBufferedReader(configDir.toPath().resolve(A5BACKUP_PROPERTIES_FILE))) {
            Properties props = new Properties();
            props.load(r);

            // Get the log directory
            if( props.containsKey(LOG_DIR_KEY) ) {
                return new File(props.getProperty(LOG_DIR_KEY));
            }
            
            return defaultLogDir;
        } catch (NoSuchFileException ex) {
            // The file is optional so just swallow any file not found exceptions
            return defaultLogDir;
        } catch (StartupFailedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new StartupFailedException("startup.cant.load.a5backup.properties", "Cannot load " + A5BACKUP_PROPERTIES_FILE, ex);
        }
    }

    @Override
    public File getInstallDir() {
        return installDir;
    }

    @Override
    public File getLibraryDir() {
        return libraryDir;
    }

    @Override
    public File getSharedProgramDataDir() {
        return sharedProgramDataDir;
    }

    @Override
    public File getConfigDir() {
        return configDir;
    }

    @Override
    public File getDefaultLogDir() {
        return defaultLogDir;
    }

    @Override
    public File getLogDir() {
        return logDir;
    }

    @Override
    public File getBrandDir() {
        return brandDir;
    }

    @Override
    public Optional<String> getGroup() {
        return Optional.ofNullable(group);
    }

    @Override
    public Path getSetupPropertiesFileLocation() {
        return setupPropertiesFileLocation;
    }
}
