/*
 * Contract for collecting the metadata items a Linux FSB dump records, honouring a cancellation
 * token.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.meta.MetaDataItem;

import java.util.List;

public interface LinuxFsbDumpMetaDataSupplier {
    List<MetaDataItem> getFsbDumpMetaData(CancellationToken cancellationToken);
}
