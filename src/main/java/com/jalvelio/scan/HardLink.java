package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;

/**
 * Detected hard link.
 *
 * Extra data is returned for extra map provided.
 */
public interface HardLink {
	/**
	 * Apply this hard link's extra info to the provided extra map.
	 *
	 * @return Modified extra map.
	 */
	ExtraMap applyTo(ExtraMap extra);
}
