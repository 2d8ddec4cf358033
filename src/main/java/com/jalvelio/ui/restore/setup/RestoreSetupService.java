/*
 * Spring component that backs restore setup with settings access and REST calls, all of which must
 * run off the Swing event dispatch thread. load reads the location parameter from settings and
 * builds a RestoreSetupModel, and save writes the parameter back and commits. mountCheck posts the
 * selection to a check endpoint. restore turns RestoreParameter entries into URL template
 * variables, posts the selection and returns the server's string reply. A single LocationParameter
 * instance is shared by load, save and every model this service creates.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.RestoreCheckResult;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.ui.MeteredConnectionDetectionUiService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.List;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;

@Component
public class RestoreSetupService {
   private final RestService restService;
   private final RestErrorInfoUtilities.Parser restErrorInfoParser;
   private final ConnectedUiSettings settings;
   private final LocationParameter locationParameter;
   private final StringResource strRes;
   private final MeteredConnectionDetectionUiService meteredConnectionDetectionUiService;
   private final TelemetryOperations telemetry;

   @Autowired
   public RestoreSetupService(RestService restService, RestErrorInfoUtilities restErrorInfoUtilities, ConnectedUiSettings settings, LocationParameter locationParameter, StringResource strRes, MeteredConnectionDetectionUiService meteredConnectionDetectionUiService, TelemetryOperations telemetry) {
      this.restService = restService;
      this.restErrorInfoParser = restErrorInfoUtilities.parser();
      this.settings = settings;
      this.locationParameter = locationParameter;
      this.strRes = strRes;
      this.meteredConnectionDetectionUiService = meteredConnectionDetectionUiService;
      this.telemetry = telemetry;
   }

   /**
    * Builds a URI template, not a concrete URL: each key becomes a {placeholder} filled later from
    * the same map. backupDate and location are always path segments, and the other keys become
    * query variables in map order. For example, keys backupDate, location and overwrite give
    * "restore/{backupDate}/{location}?overwrite={overwrite}".
    */
   static String buildRestoreUrl(ImmutableMap<String, Object> params) {
      StringBuilder builder = new StringBuilder();
      builder.append("restore/{").append("backupDate").append("}/{").append("location");
      String prefix = "}?";
      for (String key : params.keySet()) {
         // skip implicit params handled explicitly above
         if (!"backupDate".equals(key) && !"location".equals(key)) {
            builder.append(prefix).append(key).append("={").append(key).append("}");
            prefix = "&";
         }
      }
      // The prefix is still "}?" only if no query key was appended, so the closing brace of the
      // location placeholder has not yet been written and is added here.
      if ("}?".equals(prefix)) {
         builder.append("}");
      }
      return builder.toString();
   }

   public RestoreSetupModel load(BackupInfo backupInfo, final BasicSelectionModel selectionModel) {
      checkExecutionState();

      UiSettingsTransaction transaction = settings.beginTransaction(telemetry);

      // The stored location is read into the shared parameter through a settings transaction.
      locationParameter.load(transaction);

      return new RestoreSetupModel(backupInfo, selectionModel, locationParameter, meteredConnectionActive());
   }

   /**
    * If detection throws, the error is logged and the connection is treated as not metered, so
    * load does not fail on it.
    */
   private boolean meteredConnectionActive() {
      try {
         return meteredConnectionDetectionUiService.meteredConnectionActive();
      } catch (Exception ex) {
         Logger log = LoggerFactory.getLogger(RestoreSetupService.class);
         log.warn("Failed to check metered connection status, assuming not metered: {}", ex.getMessage(), ex);
         return false;
      }
   }

   public void save() {
      checkExecutionState();

      UiSettingsTransaction transaction = settings.beginTransaction(telemetry);

      locationParameter.save(transaction);

      transaction.commit();
   }

   RestoreCheckResult mountCheck(BackupInfo backupInfo, BasicSelectionModel selectionModel) {
      checkExecutionState();
      Preconditions.checkNotNull(selectionModel, "selectionModel");

      String backupDateText = backupInfo.getDate().toString();

      // The trailing postForObject arguments fill these placeholders in order: date text, backup
      // type, then backup path.
      String url = "restore/{date}/check?backupType={backupType}&backupPath={backupPath}";

      // The selection is converted to its transfer schema form with User authority before it is
      // posted.
      final SelectionModel txSelectionModel = SelectionIO.save(selectionModel, Authority.User);

      return restService.postForObject(url, txSelectionModel, RestoreCheckResult.class, backupDateText, backupInfo.getType(), backupInfo.getPath());
   }

   public String restore(BasicSelectionModel selectionModel, List<RestoreParameter> parameters) throws ValidationException {
      checkExecutionState();

      ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
      // Each parameter adds its own map entries. Guava's build() throws if two parameters add the
      // same key.
      for (RestoreParameter parameter : parameters) {
         parameter.apply(builder);
      }
      ImmutableMap<String, Object> params = builder.build();
      String url = buildRestoreUrl(params);

      try {
         // With no selection, an empty string is posted as the body.
         if (selectionModel == null) {
            return restService.postForObject(url, "", String.class, params);
         } else {
            final SelectionModel txSelectionModel = SelectionIO.save(selectionModel, Authority.User);
            return restService.postForObject(url, txSelectionModel, String.class, params);
         }
      } catch (RestClientResponseException ex) {
         // Extract the detail and create an exception with the information.
         throw new ValidationException(strRes.getString("ui.validation.error"), restErrorInfoParser.parse(ex).orElseThrow(() -> ex).getDetail());
      }
   }

   /**
    * Called first by load, save, mountCheck and restore. Because they do blocking settings or REST
    * work, a call from the event dispatch thread throws IllegalStateException.
    */
   private void checkExecutionState() {
      Preconditions.checkState(!SwingUtilities.isEventDispatchThread(),
            "Restore setup model must not be called from event dispatch thread.");
   }
}
