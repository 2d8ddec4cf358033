/*
 * Creates a processor that records payload errors into a ProcessedStatisticsAccumulator and logs
 * them. Added, re-added and patched errors share one helper, which adds a ProcessError, adds the
 * meta-error count and logs at error level. Metadata-only patch failures add just their meta
 * errors and log a localized warning.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.ProcessError;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.common.StringResource;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class PayloadErrorResultStatsProcessorFactory implements PayloadErrorResultProcessorFactory {
  @Override
  public PayloadErrorResultProcessor create(ProcessedStatisticsAccumulator accumulator, StringResource stringResource, Logger logger) {
    return new PayloadErrorResultProcessor() {
      // The consumer picks which accumulator bucket receives the item error, and the exception's
      // message becomes the log text.
      private void process(PayloadResult.Error result, Consumer<ProcessError> errorConsumer) {
        Exception exception = result.getException();
        errorConsumer.accept(ProcessError.fromPayloadResultError(result));
        accumulator.addMetaErrors(result.getMetaErrorCount());
        logger.error(exception.getMessage(), exception);
      }

      @Override
      public void process(PayloadResult.AddedError result) {
        process(result, accumulator::addAddedItemError);
      }

      @Override
      public void process(PayloadResult.ReAddedError result) {
        // Re-added items count as added-item errors, the same bucket as AddedError.
        process(result, accumulator::addAddedItemError);
      }

      @Override
      public void process(PayloadResult.PatchedError error) {
        process(error, accumulator::addPatchedItemError);
      }

      @Override
      public void process(PayloadResult.MetadataPatchedError metadataPatchedError) {
        // No item error is recorded for a metadata failure; the path is joined with the platform
        // file separator for the message.
        accumulator.addMetaErrors(metadataPatchedError.getMetaErrorCount());
        String messageTxt = stringResource.format("failed.to.update.metadata.0.1", new Object[]{metadataPatchedError.getPath().getFullPath(Joiner.on(File.separatorChar)), metadataPatchedError.getException().getMessage()});
        logger.warn(messageTxt, metadataPatchedError.getException());
      }
    };
  }
}
