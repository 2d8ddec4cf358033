/*
 * Wires the credentials services. One IO service bean on the MODEL_NAME file is shared by the
 * manager service and the re-encryption service, and the cache factory sits on top of the manager
 * service. Component scanning adds any components of this package.
 */
package com.jalvelio.service.credentials;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.security.SettingsProtectionService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrotro.meta.MetaDataUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class CredentialsManagerConfig {

  @Bean
  public CredentialsManagerIOService credentialsManagerIOService(
      ObjectMapper om,
      FileService fileService,
      StringResource strRes,
      SettingsKeyFactory settingsProtectionKey,
      SettingsProtectionService settingsProtectionService) {
    // The model name becomes the file path the IO service reads, writes and deletes.
    return new CredentialsManagerIOService(om, fileService, strRes,
        CredentialsManagerMetaInfo.MODEL_NAME, settingsProtectionKey, settingsProtectionService);
  }

  @Bean
  public CredentialsManagerService credentialsManagerService(
      CredentialsManagerIOService credentialsManagerIOService,
      TreePathFactory treePathFactory,
      StringResource strRes,
      MetaDataUtils metaDataUtils) {
    return new CredentialsManagerService(credentialsManagerIOService, treePathFactory,
        strRes, metaDataUtils);
  }

  @Bean
  public CredentialsCacheManagerFactory credentialsCacheManagerFactory(
      CredentialsManagerService service) {
    // The factory's constructor is package-private, so it can only be built from this package, as
    // here.
    return new CredentialsCacheManagerFactory(service);
  }

  @Bean
  public CredentialsReEncryptionService credentialsReEncryptionService(
      CredentialsManagerIOService io,
      StringResource strRes) {
    return new CredentialsReEncryptionService(io, strRes);
  }
}
