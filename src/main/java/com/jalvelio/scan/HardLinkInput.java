package com.jalvelio.scan;

import java.util.Optional;

/**
 * Input of hard links.
 */
public interface HardLinkInput {
	/**
	 * Read hard link if one is detected for this object.
	 *
	 * @return Hard link if one is detected.
	 */
	Optional<HardLink> readHardLink();
}
