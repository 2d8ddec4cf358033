/*
 * Transforms each tree level; only the database step can drop its entity, by returning empty.
 */
package com.jalvelio.sql;

import java.util.Optional;

public interface SqlEntityTransform {
    abstract Server apply(Server server);
    abstract Instance apply(Instance instance);
    abstract Optional<Database> apply(Database database);
}
