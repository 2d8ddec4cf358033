/*
 * Routes each scanned item to the per-feature accumulators whose selection models include it. The
 * constructor builds accumulators keyed by feature id, first from the non-VSS model editors and
 * then from the VSS models. A feature that appears in both therefore ends up with one accumulator
 * holding both kinds of model. Local-files models go into combined accumulators for both local
 * files and network shares, which split items by path; other features get single-feature
 * accumulators. After scanning, getAccumulators exposes the live map for reading totals.
 */
package com.jalvelio.backup.tracking;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FeatureSelectionServiceSummaryTracker implements ItemConsumerTracker {
  /**
   * Entries are added only during construction; addItem reads the map but never adds to it.
   */
  private final Map<Integer, FeatureSelectionServiceAccumulator> featureSelectionAccumulators  = Maps.newHashMap();

  public FeatureSelectionServiceSummaryTracker(Map<Integer, BasicLayeredSelectionModelEditor> featureSelectionModels,
                                               Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> vssFeatureSelectionModels) {
    addNonVssFeatureSelectionAccumulators(featureSelectionModels);
    addVssFeatureSelectionAccumulators(vssFeatureSelectionModels);
  }

  public void addItem(ScanItem item) {
    SelectionItem selectionItem = new SelectionItem(item.getPath(), item.getLastModified());
    // findFirst stops at the first model that answers Yes, so an item is counted at most once per
    // accumulator even when several models include it. Any answer other than Yes counts as not
    // included.
    featureSelectionAccumulators.forEach((key, accumulator) -> accumulator.getSelectionModels()
        .stream().filter(model -> model.isIncluded(selectionItem) == InclusionResult.Yes).findFirst()
        .ifPresent(model -> accumulator.addItem(item)));
  }

  public Map<Integer, FeatureSelectionServiceAccumulator> getAccumulators() {
    return featureSelectionAccumulators;
  }

  private void addNonVssFeatureSelectionAccumulators(Map<Integer, BasicLayeredSelectionModelEditor> perFeatureFileSelectionModels) {
    BiConsumer<FeatureSelectionServiceAccumulator, List<SelectionModel>> updateAccumulatorModels = FeatureSelectionServiceAccumulator::addFeatureServiceSelectionModels;
    // getOrDefault builds a new accumulator on every call but keeps it only when the feature has
    // none, so an accumulator created earlier keeps its models.
    Function<Integer, FeatureSelectionServiceAccumulator> getAccumulator = (type) ->
        featureSelectionAccumulators.getOrDefault(type, new SingleFeatureSelectionServiceAccumulator(type));

    perFeatureFileSelectionModels.forEach((type, modelEditor) -> {
      // Local-files selections are not stored under their own key alone; they are shared with the
      // network-shares feature below.
      if (type.equals(FeatureType.LOCAL_FILES.getId())) {
        addLocalAndNetworkModels(modelEditor);
      } else {
        addToGlobalSelectionAccumulators(type, Collections.singletonList(modelEditor.build()), getAccumulator, updateAccumulatorModels);
      }
    });
  }

  private void addVssFeatureSelectionAccumulators(Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> perFeatureVssSelectionModels) {
    BiConsumer<FeatureSelectionServiceAccumulator, List<BasicSelectionModel>> updateAccumulatorModels = FeatureSelectionServiceAccumulator::addVssSelectionModels;
    Function<Integer, FeatureSelectionServiceAccumulator> getAccumulator = (type) ->
        featureSelectionAccumulators.getOrDefault(type, new SingleFeatureSelectionServiceAccumulator(type));

    perFeatureVssSelectionModels.forEach((type, map)-> {
      // Only the map values are kept, and the writer component ids are dropped. All models of the
      // feature are added in one batch.
      List<BasicSelectionModel> vssSelectionModels = map.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
      addToGlobalSelectionAccumulators(type.getId(), vssSelectionModels, getAccumulator, updateAccumulatorModels);
    });
  }

  private void addLocalAndNetworkModels(BasicLayeredSelectionModelEditor modelEditor) {
    BasicSelectionModel model = modelEditor.build();
    BiConsumer<FeatureSelectionServiceAccumulator, List<SelectionModel>> updateAccumulatorModels = FeatureSelectionServiceAccumulator::addFeatureServiceSelectionModels;
    // Unlike the other helpers, this default builds a combined accumulator, which filters items by
    // network path.
    Function<Integer, FeatureSelectionServiceAccumulator> getAccumulator = (type) ->
        featureSelectionAccumulators.getOrDefault(type, new CombinedFeatureSelectionServiceAccumulator(type));

    // The same built model is registered for both features. The combined accumulators then keep
    // local paths under local files and network paths under network shares.
    addToGlobalSelectionAccumulators(FeatureType.LOCAL_FILES.getId(), Collections.singletonList(model), getAccumulator, updateAccumulatorModels);
    addToGlobalSelectionAccumulators(FeatureType.NETWORK_SHARES.getId(), Collections.singletonList(model), getAccumulator, updateAccumulatorModels);
  }

  private <T> void addToGlobalSelectionAccumulators(Integer featureType, List<T> modelList,
                                                       Function<Integer, FeatureSelectionServiceAccumulator> getAccumulator,
                                                       BiConsumer<FeatureSelectionServiceAccumulator, List<T>> updateAccumulatorModels) {
    FeatureSelectionServiceAccumulator accumulator = getAccumulator.apply(featureType);
    updateAccumulatorModels.accept(accumulator, modelList);
    // The put is needed for newly created accumulators; for an existing one it stores the same
    // instance again.
    featureSelectionAccumulators.put(featureType, accumulator);
  }

}
