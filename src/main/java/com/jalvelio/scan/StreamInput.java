/*
 * Source of item streams; readStream returns an optional stream and may throw IOException.
 */
package com.jalvelio.scan;

import java.io.IOException;
import java.util.Optional;

public interface StreamInput {
  Optional<ItemStream> readStream() throws IOException;
}
