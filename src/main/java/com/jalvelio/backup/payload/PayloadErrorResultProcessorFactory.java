/*
 * Builds a PayloadErrorResultProcessor bound to a statistics accumulator, a string resource for
 * messages and a logger.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.common.StringResource;

import org.slf4j.Logger;

interface PayloadErrorResultProcessorFactory {

  PayloadErrorResultProcessor create(ProcessedStatisticsAccumulator processedStatisticsAccumulator, StringResource stringRes, Logger logger);

}
