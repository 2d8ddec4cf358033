/*
 * Excludes three kinds of path from the System authority layer of a selection model: the roots of
 * volumes the filesystem predicate rejects, the lost+found directory of every volume, and the /tmp
 * and /var/tmp directories. The predicate is fixed at construction, either with its built-in type
 * lists alone or with extra filesystem types that must be kept.
 */
package com.jalvelio.service.selectionmodel.linux;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;

import java.util.function.Predicate;

public class LinuxSystemModelConfigurator
    implements SelectionModelConfigurator
{
    private final Iterable<Volume> volumes;
    private final TreePathFactory treePathFactory;
    private final Predicate<Volume> volumeExclusionPredicate;

    /**
     * Uses the predicate with no extra kept filesystem types, so only its built-in rules decide.
     */
    LinuxSystemModelConfigurator( Iterable<Volume> volumes, TreePathFactory treePathFactory )
    {
        this.volumes = volumes;
        this.treePathFactory = treePathFactory;
        this.volumeExclusionPredicate = new LinuxVolumeExclusionPredicate();
    }

    LinuxSystemModelConfigurator( Iterable<Volume> volumes, TreePathFactory treePathFactory, String[] includeFilesystemTypes )
    {
        this.volumes = volumes;
        this.treePathFactory = treePathFactory;
        this.volumeExclusionPredicate = new LinuxVolumeExclusionPredicate( includeFilesystemTypes );
    }

    @Override
    public void configure( LayeredSelectionModelEditor editor, IssueHandler issueHandler )
    {
        StandardSelectionEditor system = editor.getLayerEditor( Authority.System );
        for( Volume volume : volumes ) {
            // A true result from the predicate means the whole volume root is excluded.
            if( volumeExclusionPredicate.test( volume ) ) {
                system.excludeNode( volume.getRootPath() );
            }
            // Runs for every volume, whether its root was excluded or not. For example, a volume
            // rooted at /data gets /data/lost+found excluded.
            system.excludeNode( volume.getRootPath().append( "lost+found" ) );
        }
        // System temp directories
        system.excludeNode( treePathFactory.parse("/tmp") );
        system.excludeNode( treePathFactory.parse("/var/tmp") );
    }
}
