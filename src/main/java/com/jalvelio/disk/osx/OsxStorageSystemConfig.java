/*
 * Spring configuration that registers the macOS StorageSystemService, and is loaded only when
 * OsxCondition matches. Spring supplies the I/O settings, string resources and every reader,
 * reader factory and writer list, and the bean method passes them unchanged to the
 * OsxStorageSystemService constructor. @ComponentScan also picks up components in this package.
 */
package com.jalvelio.disk.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.config.OsxCondition;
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

@Configuration
@ComponentScan
@Conditional(OsxCondition.class)
public class OsxStorageSystemConfig {

  @Bean
  public StorageSystemService osxStorageSystemService(
      DecoupledIOSettings decoupledIOSettings,
      List<UnixContainerMetaReader> containerMetaReaders,
      List<UnixItemMetaReader> itemMetaReaders,
      List<UnixItemMetaReaderFactory> itemMetaReaderFactories,
      List<UnixContainerMetaWriter> containerMetaWriters,
      List<UnixItemMetaWriter> itemMetaWriters,
      StringResource strRes
  ) {
    return new OsxStorageSystemService(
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
