/*
 * Supplies a filesystem path; FilterConfiguration's bean points it at the model file.
 */
package com.jalvelio.service.filters;

import java.nio.file.Path;

public interface FilterModelPath {
    Path get();
}
