/*
 * Registers the generic VSS beans when WindowsCondition holds: the toolkit, model IO, model
 * editor, error state calculator, feature service, VssService, backup lookup and restore services.
 * The model editor and the generic VssService both receive the selection editor through direct
 * calls to vssWriterSelectionModelEditor(). Because this is a @Configuration class, Spring routes
 * those calls to the single "vssWriterSelectionModelEditor" bean, so both consumers share one
 * writer selection.
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.VolumeShadowCopyService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Configures beans for the Generic feature
 */
@Configuration
@Conditional(WindowsCondition.class)
public class GenericVssFeatureConfig {

  private final StringResource strRes;

  @Autowired
  public GenericVssFeatureConfig(StringResource strRes) {
    this.strRes = strRes;
  }

  @Bean(name = "vssWriterSelectionModelEditor")
  public BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor() {
    return new BasicLayeredSelectionModelEditor();
  }

  @Bean
  public GenericVssToolkit genericVssToolkit(VolumeShadowCopyService volumeShadowCopyService) {
    return new GenericVssToolkit(volumeShadowCopyService);
  }

  @Bean
  public GenericVssModelIO genericVssModelIO() {
    return new GenericVssModelIO();
  }

  @Bean
  public GenericVssModelEditor genericVssModelEditor() {
    // Calling the bean method here returns the shared singleton editor rather than a new one.
    return new GenericVssModelEditor(vssWriterSelectionModelEditor());
  }

  @Bean
  public GenericVssErrorStateCalculator genericVssErrorStateCalculator() {
    return new GenericVssErrorStateCalculator();
  }

  /**
   * The feature service gets its collaborators from the context, so it uses the same model editor,
   * model IO and lookup beans as the other consumers.
   */
  @Bean
  public GenericVssFeature genericVssFeatureService(
      GenericVssToolkit vssToolkit,
      GenericVssModelEditor vssModelEditor,
      GenericVssModelIO modelIO,
      GenericVssBackupModelLookup backupModelLookup,
      GenericVssErrorStateCalculator errorStateCalculator
  ) {
    return new GenericVssFeatureService(vssToolkit, vssModelEditor, modelIO, backupModelLookup,
        errorStateCalculator);
  }

  @Bean
  public VssService genericVssService(
      GenericVssToolkit genericVssToolkit
  ) {
    // Uses the same shared selection editor as genericVssModelEditor, so selections made through
    // the feature service are visible to this VssService.
    return new GenericVssService(strRes, genericVssToolkit, vssWriterSelectionModelEditor());
  }

  @Bean
  public GenericVssBackupModelLookup backupModelLookup(GenericVssModelIO genericVssModelIO) {
    return new GenericVssBackupModelLookup(genericVssModelIO);
  }

  @Bean
  public GenericVssRestoreScenarioConfigurationFactory genericVssRestoreScenarioConfigurationFactory(
      GenericVssErrorStateCalculator errorStateCalculator, GenericVssModelIO modelIO
  ) {
    // Creates a new scenario configuration on each call from the calculator, the model IO, the
    // given transfer model and the backup info.
    return (issueHandler, backupInfo, transferModel) ->
        new GenericVssRestoreScenarioConfiguration(
            errorStateCalculator, modelIO, transferModel, backupInfo);
  }

  /**
   * The restore service looks up backup models through the same lookup bean and builds scenarios
   * through the factory above.
   */
  @Bean
  public GenericVssRestoreService genericVssRestoreService(
      GenericVssBackupModelLookup backupModelLookup,
      GenericVssRestoreScenarioConfigurationFactory scenarioConfigurationFactory
  ) {
    return new GenericVssRestoreService(
        strRes,
        backupModelLookup,
        scenarioConfigurationFactory
    );
  }
}
