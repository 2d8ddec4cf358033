/*
 * Checks that annotation followed by integration keeps a volume's own snapshot percent from the
 * defaults config, while a volume without an entry gets the default percent. The defaults config
 * is the only source of values, since the other annotate arguments are null or empty.
 */
package com.talrotro.volsnaps.lvm.backup;

import com.talrotro.volsnaps.lvm.config.LvmProviderConfig;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LvmConfigAnnotaterTest {

    @Test
    void volumeConfiguredOnlyInDefaultsKeepsItsOwnPercent() {
        LvmProviderConfig defaults = new LvmProviderConfig() {
            @Override public int getDefaultSnapshotSizePercent() { return 10; }
            @Override public Path getSnapshotMountRoot() { return Paths.get("/tmp"); }
            @Override public Map<String, ? extends VolumeConfig> getVolumeConfig() {
                // VolumeConfig is given as a lambda returning its percent, so vg/lv asks for 25
                // where the default is 10.
                return Map.of("vg/lv", () -> OptionalInt.of(25));
            }
            @Override public boolean isEnabled() { return true; }
        };
        // The annotated result is passed straight to the integrator, with null as its first
        // argument.
        LvmProviderIntegratedConfig config = new LvmConfigIntegrator().integrateConfiguration(null,
                new LvmConfigAnnotater().annotateConfiguration(null, Optional.empty(), Optional.empty(), defaults));
        // The volume's own 25 wins over the default 10.
        assertEquals(25, config.getVolumeConfig("vg/lv").getSnapshotSizePercent());
        // vg/other has no entry, so it gets the default 10.
        assertEquals(10, config.getVolumeConfig("vg/other").getSnapshotSizePercent());
    }
}
