/*
 * Reads the named Version section of a jar's manifest and turns its attributes into an
 * ApplicationInfo. parse opens the jar through getManifest and wraps the section in
 * ApplicationAttributes, so a missing required entry raises a localized exception that names the
 * jar and the attribute. It then converts the text values to a boolean, integers and a
 * ClientEdition. A jar that cannot be opened, a jar without a manifest and a missing attribute
 * each raise their own unchecked exception. Malformed numbers or client types fail with whatever
 * Integer.parseInt or ClientEdition.valueOf throws.
 */
package com.jalvelio.shared.app;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.app.ClientEdition;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Extracts {@link ApplicationInfo} object from the application JAR file.
 */
public class ApplicationInfoParser {
    private static final String VERSION_ENTRIES = "Version";
    private static final String CLIENT_TYPE_ATTR = "ClientType";
    private static final String CLIENT_VERSION_ATTR = "ClientVersion";
    private static final String CLIENT_BUILD_ATTR = "ClientBuild";
    private static final String CLIENT_BRANCH_ATTR = "ClientBranch";
    private static final String DISPLAY_BRANCH_ATTR = "DisplayBranch";
    private static final String INSTRUMENTATION_KEY = "InstrumentationKey";
    private static final String PROTOCOL_VERSION_ATTR = "Protocol";
    private static final String BRAND_COMPATIBILITY_VERSION_ATTR = "BrandCompatibilityVersion";
    private static final String JRE_COMPATIBILITY_VERSION_ATTR = "JreCompatibilityVersion";

    private final StringResource strRes;

    public ApplicationInfoParser(StringResource strRes) {
        this.strRes = strRes;
    }

    public ApplicationInfo parse(String jar) {
        File file = new File(jar);
        Manifest manifest = getManifest(file);
        // Attributes come from the "Version" section, not from the manifest's main attributes.
        ApplicationAttributes attributes = new ApplicationAttributes(strRes, jar, manifest.getAttributes(VERSION_ENTRIES));
        String clientType = attributes.getValue(CLIENT_TYPE_ATTR);
        String clientVersion = attributes.getValue(CLIENT_VERSION_ATTR);
        String clientBuild = attributes.getValue(CLIENT_BUILD_ATTR);
        String clientBranch = attributes.getValue(CLIENT_BRANCH_ATTR);
        String protocolValue = attributes.getValue(PROTOCOL_VERSION_ATTR);
        String jreCompatibility = attributes.getValue(JRE_COMPATIBILITY_VERSION_ATTR);
        // DisplayBranch is optional and defaults to false; any text other than "true", in any
        // letter case, also gives false.
        boolean displayBranch = Boolean.parseBoolean(attributes.getOptionalValue(DISPLAY_BRANCH_ATTR).orElse("false"));
        // All required values are read before any number is parsed, except
        // BrandCompatibilityVersion, which is read only after Protocol has parsed.
        int protocol = Integer.parseInt(protocolValue);
        int brandCompatibilityVersion = Integer.parseInt(attributes.getValue(BRAND_COMPATIBILITY_VERSION_ATTR));
        String instrumentationKey = attributes.getOptionalValue(INSTRUMENTATION_KEY).orElse(null);
        // Only the file name is kept, e.g. "/opt/app/lib/a5gui.jar" gives "a5gui.jar".
        return new ApplicationInfo(
                file.getName(),
                ClientEdition.valueOf(clientType),
                clientVersion,
                clientBuild,
                clientBranch,
                displayBranch,
                protocol,
                brandCompatibilityVersion,
                jreCompatibility, instrumentationKey);
    }

    private Manifest getManifest(File jar) {
        // Try-with-resources closes the jar before the manifest is returned.
        try (JarFile j = new JarFile(jar)) {
            Manifest manifest = j.getManifest();
            if (manifest == null) {
                // This exception is unchecked and not an IOException, so it passes the catch below
                // unchanged.
                throw new ApplicationManifestNotFoundException(strRes, jar);
            }
            return manifest;
        } catch (IOException ex) {
            throw new CouldNotLoadApplicationInfoException(strRes, jar, ex);
        }
    }

    private static class ApplicationAttributes {
        private final StringResource strRes;
        private final String jar;
        private final Attributes attributes;

        ApplicationAttributes(StringResource strRes, String jar, Attributes attributes) {
            this.strRes = strRes;
            this.jar = jar;
            this.attributes = attributes;
        }

        /**
         * Required lookup: a null from the section means the attribute is absent and becomes a
         * MissingApplicationAttributeException.
         */
        private String getValue(String name) {
            String value = attributes.getValue(name);
            if (value == null) {
                throw new MissingApplicationAttributeException(strRes, jar, name);
            }
            return value;
        }

        private Optional<String> getOptionalValue(String name) {
            return Optional.ofNullable(attributes.getValue(name));
        }
    }
}
