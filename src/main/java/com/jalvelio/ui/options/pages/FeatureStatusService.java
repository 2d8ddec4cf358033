/*
 * Queries a backend over REST for which backup features are supported and which are switched on,
 * and packs the answers into an immutable FeatureStatus. Every "supported" query runs on each
 * call, but a feature's status endpoint is requested only when that feature reports support,
 * because && short-circuits. Each per-application selection flag is then OR-ed with the FSR
 * selection, so an enabled FSR makes all of them read true. Nothing is cached: each
 * getFeatureStatus() call repeats every request.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.dto.exchange.ExchangeStatusTransferModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.dto.hyperv.HyperVStatusTransferModel;
import com.jalvelio.dto.sql.SqlStatusTransferModel;
import com.jalvelio.dto.systemstate.SystemStateStatusTransferModel;
import com.jalvelio.dto.vss.generic.GenericVssStatusTransferModel;
import com.jalvelio.ui.RestService;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spring bean; its RestService is supplied through the single constructor.
 */
@Component
public class FeatureStatusService {

  private final RestService restService;

  public FeatureStatusService(final RestService restService) {
    this.restService = restService;
  }

  /**
   * Makes between 10 and 16 requests: ten fixed queries plus one status query for each of the six
   * features that report support.
   */
  public FeatureStatus getFeatureStatus() {
    return loadFeatureStatus();
  }

  private FeatureStatus loadFeatureStatus() {
    boolean vssSupported = restService.getForObject("vss/supported", Boolean.class);
    // When VSS is unsupported the generic status endpoint is never requested and the flag stays
    // false.
    boolean vssGenericSelected = vssSupported
        && restService.getForObject("vss/generic/status", GenericVssStatusTransferModel.class).isEnabled();
    boolean fsrSupported = restService.getForObject("fsr/supported", Boolean.class);
    boolean fsrSelected = fsrSupported && restService.getForObject("fsr", FsrTransferModel.class).isEnabled();
    boolean exchangeSupported = restService.getForObject("exchange/supported", Boolean.class);
    boolean exchangeSelected = exchangeSupported
        && restService.getForObject("exchange/status", ExchangeStatusTransferModel.class).isEnabled();
    boolean hypervSupported = restService.getForObject("hyperv/supported", Boolean.class);
    boolean hypervSelected = hypervSupported
        && restService.getForObject("hyperv/status", HyperVStatusTransferModel.class).isEnabled();
    boolean sqlSupported = restService.getForObject("sql/supported", Boolean.class);
    boolean sqlSelected = sqlSupported && restService.getForObject("sql/status", SqlStatusTransferModel.class).isEnabled();
    boolean systemStateSupported = restService.getForObject("systemstate/supported", Boolean.class);
    boolean systemStateSelected = systemStateSupported
        && restService.getForObject("systemstate/status", SystemStateStatusTransferModel.class).isEnabled();
    boolean volumeSnapshotsSupported = restService.getForObject("volsnap/supported", Boolean.class);
    @SuppressWarnings("unchecked")
    Set<String> volumeSnapshotProviders = restService.getForObject("volsnap/providers", Set.class);
    // Provider names are matched exactly, so lvmSupported is true only when snapshots are
    // supported and the set contains "lvm"; jfs2 follows the same rule.
    boolean lvmSupported =
        volumeSnapshotsSupported && volumeSnapshotProviders.contains("lvm");
    boolean jfs2Supported =
        volumeSnapshotsSupported && volumeSnapshotProviders.contains("jfs2");
    // These two flags come straight from the backend and do not depend on vssSupported.
    boolean vssCbtSupported = restService.getForObject("vss/cbt/supported", Boolean.class);
    boolean instantDataSupported = restService.getForObject("instantdata/supported", Boolean.class);

    // Example: FSR supported and enabled, SQL unsupported: sqlSelected is false with no status
    // call, but sqlOrFsrSelected is true, so isSqlSelection() reports true.
    boolean genericVssOrFsrSelected = fsrSelected || vssGenericSelected;
    boolean exchangeOrFsrSelected = fsrSelected || exchangeSelected;
    boolean hypervOrFsrSelected = fsrSelected || hypervSelected;
    boolean sqlOrFsrSelected = fsrSelected || sqlSelected;
    boolean systemStateOrFsrSelected = fsrSelected || systemStateSelected;

    // The arguments are positional booleans and must stay in the constructor's parameter order.
    return new FeatureStatus(vssSupported, lvmSupported, jfs2Supported, vssCbtSupported, genericVssOrFsrSelected, fsrSelected,
        exchangeOrFsrSelected, hypervOrFsrSelected, sqlOrFsrSelected, systemStateOrFsrSelected, instantDataSupported);
  }

  /**
   * Immutable snapshot; the selection getters return the FSR-combined values computed in
   * loadFeatureStatus(), not the raw per-feature states.
   */
  public static class FeatureStatus {

    private final boolean vssSupported;
    private final boolean lvmSupported;
    private final boolean jfs2Supported;
    private final boolean vssCbtSupported;
    private final boolean genericVssSelection;
    private final boolean fsrSelection;
    private final boolean exchangeSelection;
    private final boolean hypervSelection;
    private final boolean sqlSelection;
    private final boolean systemStateSelection;
    private final boolean instantDataSupported;

    /**
     * All eleven flags false: every feature unsupported and unselected.
     */
    public FeatureStatus() {
      this(false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Package-private, so outside this package instances come only from the service or the
     * all-false constructor.
     */
    FeatureStatus(
        final boolean vssSupported,
        final boolean lvmSupported,
        final boolean jfs2Supported,
        final boolean vssCbtSupported,
        final boolean genericVssSelection,
        final boolean fsrSelection,
        final boolean exchangeSelection,
        final boolean hypervSelection,
        final boolean sqlSelection,
        final boolean systemStateSelection,
        final boolean instantDataSupported) {
      this.vssSupported = vssSupported;
      this.lvmSupported = lvmSupported;
      this.jfs2Supported = jfs2Supported;
      this.vssCbtSupported = vssCbtSupported;
      this.genericVssSelection = genericVssSelection;
      this.fsrSelection = fsrSelection;
      this.exchangeSelection = exchangeSelection;
      this.hypervSelection = hypervSelection;
      this.sqlSelection = sqlSelection;
      this.systemStateSelection = systemStateSelection;
      this.instantDataSupported = instantDataSupported;
    }

    public boolean isGenericVssSelection() {
      return genericVssSelection;
    }

    public boolean isFsrSelection() {
      return fsrSelection;
    }

    public boolean isExchangeSelection() {
      return exchangeSelection;
    }

    public boolean isHyperVSelection() {
      return hypervSelection;
    }

    public boolean isSqlSelection() {
      return sqlSelection;
    }

    public boolean isSystemStateSelection() {
      return systemStateSelection;
    }

    public boolean isVssSupported() {
      return vssSupported;
    }

    public boolean isLvmSnapshotsSupported() {
      return lvmSupported;
    }

    public boolean isJfs2SnapshotsSupported() {
      return jfs2Supported;
    }

    public boolean isInstantDataSupported() {
      return instantDataSupported;
    }

    public boolean isVssCbtSupported() {
      return vssCbtSupported;
    }

    @Override
    public String toString() {
      return "FeatureStatus{" + "vssSupported=" + vssSupported + ", lvmSupported=" + lvmSupported + ", jfs2Supported=" + jfs2Supported
          + ", vssCbtSupported=" + vssCbtSupported + ", genericVssSelection=" + genericVssSelection + ", fsrSelection=" + fsrSelection
          + ", exchangeSelection=" + exchangeSelection + ", hypervSelection=" + hypervSelection + ", sqlSelection=" + sqlSelection
          + ", systemStateSelection=" + systemStateSelection + ", instantDataSupported=" + instantDataSupported + '}';
    }
  }
}
