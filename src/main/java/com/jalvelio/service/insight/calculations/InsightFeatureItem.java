/*
 * Value object pairing a feature type with a VSS writer component. equals and hashCode both use
 * the two fields, so two items built from the same pair compare equal and hash alike.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.Objects;

/**
 * Presents features on Insight, identified by feature type and VSS writer component.
 */
public class InsightFeatureItem
{
	private final FeatureType featureType;
	private final VssWriterComponentId componentId;

	public InsightFeatureItem(FeatureType featureType, VssWriterComponentId componentId)
	{
		this.featureType = featureType;
		this.componentId = componentId;
	}

	public FeatureType getFeatureType() {
		return featureType;
	}

	public VssWriterComponentId getComponentId() {
		return componentId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		InsightFeatureItem that = (InsightFeatureItem) o;
		// Feature types are compared by reference identity and components with Objects.equals, so
		// two null components count as equal.
		return featureType == that.featureType && Objects.equals(componentId, that.componentId);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(featureType, componentId);
	}
}
