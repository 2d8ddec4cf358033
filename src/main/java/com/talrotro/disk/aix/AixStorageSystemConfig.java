package com.talrotro.disk.aix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.config.AixCondition;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.unix.UnixContainerMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReaderFactory;
import com.jalvelio.disk.unix.output.UnixContainerMetaWriter;
import com.jalvelio.disk.unix.output.UnixItemMetaWriter;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Active only on AIX, as the Linux and macOS configurations are on their platforms. The list
 * parameters collect every bean of each reader and writer type; an empty list is injected when none
 * is registered.
 */
@Configuration
@ComponentScan
@Conditional(AixCondition.class)
public class AixStorageSystemConfig {

  /**
   * Spring fills each List parameter with every registered bean of that type. The mount point
   * finder and tree path factory are not injected; the service builds them itself.
   */
  @Bean
  public StorageSystemService aixStorageSystemService(
      DecoupledIOSettings decoupledIOSettings,
      List<UnixContainerMetaReader> containerMetaReaders,
      List<UnixItemMetaReader> itemMetaReaders,
      List<UnixItemMetaReaderFactory> itemMetaReaderFactories,
      List<UnixContainerMetaWriter> containerMetaWriters,
      List<UnixItemMetaWriter> itemMetaWriters,
      StringResource strRes
  ) {
    // The service keeps these lists and hands them to every storage system it builds.
    return new AixStorageSystemService(
        decoupledIOSettings,
        containerMetaReaders,
        itemMetaReaders,
        itemMetaReaderFactories,
        containerMetaWriters,
        itemMetaWriters,
        strRes
    );
  }
}
