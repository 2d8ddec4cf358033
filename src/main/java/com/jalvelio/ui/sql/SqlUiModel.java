/*
 * Defines what a SQL tree view reads from its model: a server list, a read-only flag, a reset hook
 * and the inherited offline-mode property, plus a static factory for an inert model.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.jalvelio.ui.vss.VssUiOfflineModePropertySource;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

interface SqlUiModel extends VssUiOfflineModePropertySource
{
    void resetState();

    boolean isReadOnly();
    List<SqlUiServer> getServers();

    /**
     * Each call returns a new anonymous model that is read-only, lists no servers, ignores
     * resetState and reports no offline-mode property.
     */
    static SqlUiModel empty()
    {
        return new SqlUiModel()
        {
            @Override
            public void resetState()
            {
            }

            @Override
            public boolean isReadOnly()
            {
                return true;
            }

            @Override
            public List<SqlUiServer> getServers()
            {
                return Collections.emptyList();
            }

            @Override
            public Optional<VssUiOfflineModeProperty.ToSettable> getOfflineModeProperty()
            {
                return Optional.empty();
            }
        };
    }
}
