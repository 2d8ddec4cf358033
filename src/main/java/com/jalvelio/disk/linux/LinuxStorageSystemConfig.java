/*
 * Spring configuration that is active only when LinuxCondition holds. Its component scan covers
 * this package, which picks up the Linux attribute readers and writers marked @Component. Spring
 * injects all beans of each reader, factory and writer type as lists into the single storage
 * system service bean.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.config.LinuxCondition;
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
@Conditional(LinuxCondition.class)
public class LinuxStorageSystemConfig {

  /**
   * Each list holds all beans of that interface type, so AttributeMetaReader and
   * ExtendedAttributeMetaReader each appear in both containerMetaReaders and itemMetaReaders. A
   * new component implementing one of these interfaces is included without any change here.
   */
  @Bean
  public StorageSystemService linuxStorageSystemService(
      DecoupledIOSettings decoupledIOSettings,
      List<UnixContainerMetaReader> containerMetaReaders,
      List<UnixItemMetaReader> itemMetaReaders,
      List<UnixItemMetaReaderFactory> itemMetaReaderFactories,
      List<UnixContainerMetaWriter> containerMetaWriters,
      List<UnixItemMetaWriter> itemMetaWriters,
      StringResource strRes
  ) {
    return new LinuxStorageSystemService(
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
