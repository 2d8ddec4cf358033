/*
 * Creates a DiskMountInput for each mount, each with a new DecoupledStreamProvider built from the
 * current settings and string resource. Settings start as the disabled instance.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.common.stream.DisabledDecoupledIOSettings;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.MountInput;

import jakarta.annotation.Nonnull;

/**
 * The MountInputFactory for the {@link DiskMountInput}.
 */
public class DiskMountInputFactory implements MountInputFactory {


	/**
	 * Not final so the setter can replace it; a change affects only mount inputs created
	 * afterwards, because each provider is built at creation time.
	 */
	protected DecoupledIOSettings decoupledIOSettings;
	protected final StringResource strRes;

	public DiskMountInputFactory(@Nonnull StringResource strRes) {
		this.strRes = strRes;
		decoupledIOSettings = DisabledDecoupledIOSettings.INSTANCE;
	}

	public void setDecoupledIOSettings(DecoupledIOSettings settings) {
		decoupledIOSettings = settings;
	}

	@Override
	public MountInput createMountInput(TreePath path) {
		final DecoupledStreamProvider decoupledStreamProvider;
		// A separate provider for each mount input, so mount inputs created at different times can
		// use different settings.
		decoupledStreamProvider = new DecoupledStreamProvider(decoupledIOSettings, strRes);
		return new DiskMountInput(decoupledStreamProvider);
	}
}
