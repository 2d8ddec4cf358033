package com.jalvelio.volsnap;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.settings.SettingStore;
import com.talrotro.volsnap.SnapshotSet;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A registry to manage volume snapshot decorator services. 
 * 
 * @param <SNAPSHOT_SET>
 */
public class VolumeSnapshotDecoratorServiceRegistry<SNAPSHOT_SET extends SnapshotSet> {

    /**
     * Passed to every isReady call made by allReady, so readiness messages are translated with the
     * same resource.
     */
    private final StringResource strRes;
    private final List<VolumeSnapshotDecoratorService<SNAPSHOT_SET>> services;

    public VolumeSnapshotDecoratorServiceRegistry(
            final StringResource sr,
            final List<VolumeSnapshotDecoratorService<SNAPSHOT_SET>> services) {
        this.strRes = sr;
        this.services = services;
    }
    
    /**
     * Services that report themselves unsupported are dropped here, so they are never enabled,
     * made ready or run.
     */
    public List<VolumeSnapshotDecoratorService<SNAPSHOT_SET>> allSupported(){
        return services.stream().filter(Feature::isSupported).collect(Collectors.toList());
    }
    
    public List<VolumeSnapshotDecoratorService<SNAPSHOT_SET>> allEnabled(final SettingStore ss) {
        return allSupported().stream().filter(issue -> issue.isEnabled(ss)).collect(Collectors.toList());
    }
    
    /**
     * The IssueHandler receives the feedback of every service that is not ready, and isReady is
     * called again on every invocation.
     */
    public List<VolumeSnapshotDecoratorService<SNAPSHOT_SET>> allReady(final SettingStore ss, final IssueHandler h) {
        return allEnabled(ss).stream().filter(issue -> issue.isReady(strRes, ss, h)).collect(Collectors.toList());
    }

    /**
     * <p>Returns the result after having iterated over and called {@link VolumeSnapshotDecoratorService#forSnapshotSet(IssueHandler, CancellationToken, SnapshotSet)}
     * on every ready {@link VolumeSnapshotDecoratorService}, in the order of the registered services.
     * 
     * @param ss the {@link SettingStore} with all the settings of the feature.
     * @param h for reporting issues
     * @param ct for communicating the cancellation event.
     * @param sss the original {@link SnapshotSet} for which to generate decorated {@link SnapshotSet}s.
     * 
     * @return the final SnapshotSet which represents the result of iteration and processing of this registry.
     */
    public SNAPSHOT_SET forSnapshotSet(
            final SettingStore ss,
            final IssueHandler h, 
            final CancellationToken ct, 
            SNAPSHOT_SET sss) {
        // Each decorator gets the set returned by the one before it, in list order, so the order
        // of the injected list decides the result.
        for (VolumeSnapshotDecoratorService<SNAPSHOT_SET> decorator : allReady(ss, h)) {
            // The argument may be changed in place, so the set first passed in must be treated as
            // modified as well.
            sss = decorator.forSnapshotSet(h, ct, sss);
        }
        // With no ready services, the given set is returned unchanged.
        return sss;
    }

}
