/*
 * Describes a completed BCD dump to the dump framework. It adds no selection-model customizations,
 * supplies an absent index customizer and reports a localized dumping status. It has no close
 * status, and close releases nothing.
 */
package com.jalvelio.service.bcd;

import com.jalvelio.backup.AbsentIndexCustomizer;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.dump.Dump;

import java.util.Optional;

public class BcdDump implements Dump
{
    public SelectionModelCustomizer getFileSelectionModelCustomizer()
    {
        return SelectionModelCustomizer.empty();
    }

    public SelectionModelCustomizer getOfflineSelectionModelCustomizer()
    {
        return SelectionModelCustomizer.empty();
    }

    public IndexCustomizer getIndexCustomizer()
    {
        return new AbsentIndexCustomizer();
    }

    public String status(StringResource strRes)
    {
        return strRes.getString("bcd.dumping");
    }

    public Optional<String> closeStatus(StringResource strRes)
    {
        return Optional.empty();
    }

    public void close()
    {
    }
}
