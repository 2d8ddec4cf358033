/*
 * Holds the configuration shared by the VSS scan stages: the selected writer class ids, a writer
 * selection spec factory, the VSS service, the factories for explicit-inclusion services and
 * file-selection configurators, and the offline-entity detector. Every derived view (selected
 * component paths, the file selection configurator, the explicitly included components) is
 * computed on demand from getWriterSelectionSpec, so they all read from the same factory.
 * checkForOfflineVssEntities runs the detector, forwards and logs every issue, and throws if any
 * of them is fatal.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.selection.VssExplicitInclusionService;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions used to implement the Scanner functionality for various
 * stages of a VSS backup.
 * 
 */
public class ScanConfigurationSupport {

  private static final Logger LOGGER = LoggerFactory.getLogger(ScanConfigurationSupport.class);

  /**
   * Protected so subclasses can format issues and messages with the same resources.
   */
  protected final StringResource strRes;

  private final Set<UUID> selectedWriterClassIds;

  private final SelectionSpecFactory vssWriterSelectionSpecFactory;

  private final VolumeShadowCopyService volumeShadowCopyService;

  private final VssExplicitInclusionServiceFactory vssExplicitInclusionServiceFactory;

  private final VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory;

  private final VssOfflineEntityDetector vssOfflineEntityDetector;

  ScanConfigurationSupport(StringResource strRes,
                           Set<UUID> selectedWriterClassIds,
                           SelectionSpecFactory vssWriterSelectionSpecFactory,
                           VolumeShadowCopyService volumeShadowCopyService,
                           VssExplicitInclusionServiceFactory vssExplicitInclusionServiceFactory,
                           VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory,
                           VssOfflineEntityDetector vssOfflineEntityDetector)
  {
    this.strRes = strRes;
    // Stored as given; getSelectedWriterClassIds hands back this same reference.
    this.selectedWriterClassIds = selectedWriterClassIds;
    // Wraps the supplied factory in MemoizeSelectionSpecFactory, and every spec lookup below goes
    // through this wrapper rather than the raw factory.
    this.vssWriterSelectionSpecFactory = new MemoizeSelectionSpecFactory(vssWriterSelectionSpecFactory);
    this.volumeShadowCopyService = volumeShadowCopyService;
    this.vssExplicitInclusionServiceFactory = vssExplicitInclusionServiceFactory;
    this.vssSelectionModelConfiguratorFactory = vssSelectionModelConfiguratorFactory;
    this.vssOfflineEntityDetector = vssOfflineEntityDetector;
  }

  public Set<UUID> getSelectedWriterClassIds() {
    return selectedWriterClassIds;
  }

  public VssClientFactory getVssClientFactory() {
    // The VSS service is returned as a VssClientFactory, so it must implement that type for this
    // to compile.
    return volumeShadowCopyService;
  }

  /**
   * @return The writer {@link SelectionSpec}, as produced by the memoizing
   *         writer selection spec factory.
   */
  protected SelectionSpec getWriterSelectionSpec()
  {
    // Called by every method that needs the writer selection, so all of them depend on what this
    // factory returns.
    return vssWriterSelectionSpecFactory.createSpec();
  }

  protected Set<TreePath> getSelectedWriterComponentPaths() {
      ImmutableSet.Builder<TreePath> components = ImmutableSet.builder();
      SelectionModel selectionModel = getWriterSelectionSpec().getSelectionModel();
      for (InclusionEntry inclusionRoot : selectionModel.listInclusionRoots()) {
        final TreePath path = inclusionRoot.getPath();
        // Only paths below the writer level denote components.
        if (path.getElementCount() > 1) {
          components.add(path);
        }
      }
      return components.build();
  }


  /**
   * Creates a {@link VssSelectionToFileSelection file selection configurator}
   * from the writer selection spec.
   * 
   * @param backupType
   *          type of backup to create
   * 
   * @return The {@link VssSelectionToFileSelection file selection configurator}
   *         .
   */
  public VssSelectionToFileSelection createVssSelectionToFileSelectionConfigurator(VssFileSpecBackupType backupType)
  {
    final SelectionSpec selectionSpec = getWriterSelectionSpec();
    // Passes the model, the spec's disabled unchanged-optimization set and the requested backup
    // type through to the configurator factory.
    return vssSelectionModelConfiguratorFactory.create(selectionSpec.getSelectionModel(), selectionSpec.getDisabledUnchangedOptimizationSet(), backupType);
  }

  /**
   * Gets the list of {@link VssWriterComponentId VssWriterComponentIds}
   * explicitly included by the writer selection model.
   * 
   * @return collection of explicitly included {@link VssWriterComponentId
   *         VssWriterComponentIds}
   */
  public List<VssWriterComponentId> getExplicitlyIncludedComponents(VssTreeModel vssTreeModel)
  {
    SelectionModel writerSelectionModel = getWriterSelectionSpec().getSelectionModel();
    // A new inclusion service is built on each call from the current writer selection model and
    // the given tree.
    VssExplicitInclusionService vssExplicitInclusionService = vssExplicitInclusionServiceFactory.create(writerSelectionModel, vssTreeModel);
    return vssExplicitInclusionService.getExplicitlyIncludedComponents();
  }

  /**
   * Returns the detector's result only when no issue is fatal, so callers can still inspect its
   * warnings and errors.
   */
  VssOfflineEntityResult checkForOfflineVssEntities(IssueHandler issueHandler,
                                                    VssTreeModel vssTreeModel,
                                                    Set<TreePath> componentPaths)
  {
    LOGGER.debug("Running offline vss entity checks");
    final VssOfflineEntityResult result = vssOfflineEntityDetector.detect(vssTreeModel, componentPaths);
    final List<Issue> issues = result.getIssues();
    LOGGER.debug("Completed offline vss entity checks (issue size: {})", issues.size());

    int fatalCount = 0;
    for (Issue issue : issues) {
      // Every issue reaches the handler before its level is examined, including one whose level
      // ends in the exception below.
      issueHandler.handle(issue);
      switch (issue.getLevel()) {
      case fatal:
        // Fatal issues are counted and then run on into the error case, so fatal and error issues
        // are both logged at error level.
        fatalCount ++;
      case error:
        LOGGER.error(issue.format(strRes));
        break;
      case warning:
        LOGGER.warn(issue.format(strRes));
        break;
        default:
            // Any level other than fatal, error or warning stops the loop; the remaining issues
            // are neither handled nor logged.
            throw new IllegalStateException("unknown issue level: " + issue.getLevel());
      }
    }
    // Example: three fatal issues give the counted message with 3; a single one gives the singular
    // message; none lets the result be returned.
    if (fatalCount == 1) {
      throw new VssOfflineWriterException(strRes.getString("vss.entity.a.required.backup.component.was.not.found"));
    } else if (fatalCount > 1) {
      throw new VssOfflineWriterException(MessageFormat.format(strRes.getString("vss.entity.0.required.backup.components.were.not.found"),
                                                               fatalCount));
    }
    return result;
  }

}
