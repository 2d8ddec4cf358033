/*
 * Pushes the live VSS writer model to each VssSizeService in list order. The instance from empty()
 * holds no services, so configure does nothing.
 */
package com.jalvelio.size;

import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collections;
import java.util.List;

public class SizeVssServiceConfigurator
{
	private final List<VssSizeService> services;

	public SizeVssServiceConfigurator(List<VssSizeService> services)
	{
		this.services = services;
	}

	public void configure(VssTreeModel liveModel)
	{
		for (VssSizeService sizeService : services)
		{
			sizeService.update(liveModel);
		}
	}

	public static SizeVssServiceConfigurator empty()
	{
		return new SizeVssServiceConfigurator(Collections.emptyList());
	}
}
