/*
 * Assembles the Spring context for the UI application. Objects built before the context starts
 * arrive bundled in ProvidedContext and are published unchanged as beans. The rest are created
 * here: a scheduler, formatters, a shared event bus, a JSON mapper and the REST stack. The REST
 * endpoint is either fixed by a service URL from the command line or read from a locally persisted
 * web server address, and a file watcher calls resetBaseUri on it whenever the address file
 * changes. The tree path style is taken from the remote service model's reported operating system,
 * so it follows the server rather than the local machine.
 */
package com.jalvelio.ui;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.CoarseElapsedTimeFormatter;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.common.format.FileCountFormatter;
import com.jalvelio.common.format.FileSpeedFormatter;
import com.jalvelio.common.format.FormatConfig;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.treepath.TreePathStyle;
import com.jalvelio.mapper.throttle.ThrottleMapperConfig;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.settings.UiTelemetryEnabledSetting;
import com.jalvelio.shared.system.SystemServiceConfig;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.jalvelio.ui.app.UiAppArguments;
import com.jalvelio.ui.app.UiAppLocations;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.app.UiAppSettingsPersistence;
import com.jalvelio.ui.app.UiPersistenceNodeResolver;
import com.jalvelio.ui.folders.WorkingFoldersConfig;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.logging.LoggingConfig;
import com.jalvelio.ui.main.MainWindowHolder;
import com.jalvelio.ui.model.RemoteServiceModel;
import com.jalvelio.ui.rest.AuthTemplateInterceptor;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.rest.RestTemplateFactory;
import com.jalvelio.ui.restore.setup.RestoreSetupConfig;
import com.jalvelio.ui.settings.UiSettingsConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.client.RestTemplate;

@Configuration
@ComponentScans({@ComponentScan, @ComponentScan(lazyInit = true)})
@EnableScheduling
@Import({UiSettingsConfig.class, WorkingFoldersConfig.class, ThrottleMapperConfig.class, RestoreSetupConfig.class, LoggingConfig.class, FormatConfig.class, SystemServiceConfig.class})
public class UiConfig {
   
   private final Environment env;
   
   // Supplies every bean whose method below only returns one of its fields, so those beans are the
   // same instances the caller built.
   private final ProvidedContext context;
   
   // Holder for objects created outside the context; an instance must be registered in the context
   // before refresh so the constructor below can be autowired.
   static public class ProvidedContext {
      private final StringResource strRes;
      private final FileService fileService;
      private final UiAppLocations uiAppLocations;
      private final ApplicationInfo applicationInfo;
      private final UiPersistenceNodeResolver uiPersistenceNodeResolver;
      private final UiAppSettingsPersistence uiAppSettingsPersistence;
      private final UiAppSettings uiSettings;
      private final UiImages uiImages;
      private final MainWindowHolder mainWindowHolder;
      
      public ProvidedContext(StringResource strRes, FileService fileService, UiAppLocations uiAppLocations, ApplicationInfo applicationInfo, UiPersistenceNodeResolver uiPersistenceNodeResolver, UiAppSettingsPersistence uiAppSettingsPersistence, UiAppSettings uiSettings, UiImages uiImages, MainWindowHolder mainWindowHolder) {
         this.strRes = strRes;
         this.fileService = fileService;
         this.uiAppLocations = uiAppLocations;
         this.applicationInfo = applicationInfo;
         this.uiPersistenceNodeResolver = uiPersistenceNodeResolver;
         this.uiAppSettingsPersistence = uiAppSettingsPersistence;
         this.uiSettings = uiSettings;
         this.uiImages = uiImages;
         this.mainWindowHolder = mainWindowHolder;
      }
   }

   @Autowired
   UiConfig(Environment env, ProvidedContext context) {
      this.env = env;
      this.context = context;
  }
   
   // A ThreadPoolTaskScheduler left at its default pool size of one thread runs scheduled tasks
   // one at a time.
   @Bean
   public TaskScheduler taskScheduler() {
      return new ThreadPoolTaskScheduler();
   }
   
   @Bean
   StringResource stringResource() {
      return context.strRes;
   }
   
   @Bean
   UiAppLocations uiAppLocations() {
      return context.uiAppLocations;
   }
   
   @Bean
   FileService fileService() {
      return context.fileService;
   }
   
   @Bean
   ApplicationInfo applicationInfo() {
      return context.applicationInfo;
   }
   
   @Bean
   UiPersistenceNodeResolver uiPersistenceNodeResolver() {
      return context.uiPersistenceNodeResolver;      
   }
   
   @Bean
   UiAppSettingsPersistence uiAppSettingsPersistence() {
      return context.uiAppSettingsPersistence;
   }

   @Bean
   UiAppSettings uiSettings() {
      return context.uiSettings;
   }
   
   @Bean
   UiImages uiImages() {
      return context.uiImages;
   }
   
   @Bean
   UiTelemetryEnabledSetting uiTelemetryEnabledSetting() {
      return new UiTelemetryEnabledSetting();
   }
   
   @Bean
   MainWindowHolder mainWindowHolder() {
      return context.mainWindowHolder;
   }

   @Bean
   UiAppArguments arguments() {
      // The whole argument line is read as one property and passed as a single list element;
      // splitting and interpreting it is left to UiAppArguments.parse.
      String commandLineArguments = env.getProperty("commandLineArguments");
      return UiAppArguments.parse(Lists.newArrayList(commandLineArguments));
   }
   
   @Bean
   WebServerAddressPersistence webServerAddressPersistence(ObjectMapper objectMapper, FileService fileService, UiAppLocations uiAppLocations) {
      // The address path is passed as a method reference, so UiAppLocations is asked for it each
      // time the persistence calls it, not once here.
      return new WebServerAddressPersistence(objectMapper, fileService, uiAppLocations::getWebServerAddressPath);
   }
   
   @Bean
   FileWatcher serviceAddressWatcher(FileService fileService, RestEndPoint restEndPoint, UiAppLocations uiAppLocations) {
      // The watched file is built from the config directory and the name "webserver.json",
      // separately from getWebServerAddressPath above.
      Path serviceAddressFile = uiAppLocations.getConfigDir().toPath().resolve("webserver.json");
      // The watcher is given a five-second duration; start() returns the watcher itself, so the
      // started instance becomes the bean.
      return new FileWatcher(fileService, Duration.ofSeconds(5)).watch(serviceAddressFile, path -> restEndPoint.resetBaseUri()).start();
   }
   
   @Bean
   RestEndPoint restEndPoint(WebServerAddressPersistence webServerAddressPersistence) {
      // Calling arguments() directly inside a @Configuration class returns the singleton bean.
      // With a service URL given, a fixed endpoint is used; without one, LocalRestEndPoint reads
      // the address through the persistence.
      return arguments().getServiceUrl().map(RestEndPoint::fixed).orElseGet(() -> new LocalRestEndPoint(webServerAddressPersistence));
   }
   
   @Bean
   RestTemplate restTemplate(AuthTemplateInterceptor authTemplateInterceptor, RestEndPoint restEndPoint, ObjectMapper objectMapper, ApplicationInfo applicationInfo) {
      // The RestTemplate uses the same endpoint, mapper and application info beans as the rest of
      // the context, plus the authentication interceptor.
      return new RestTemplateFactory().create(restEndPoint, objectMapper, authTemplateInterceptor, applicationInfo);
   }
   
   @Bean
   UiPreconditions uiPreconditions() {
      return new UiPreconditions();      
   }
   
   @Bean
   AsyncRequestService asyncRequestService() {
      return new AsyncRequestService();
   }
   
   @Bean
   ObjectMapper objectMapper() {
      // This single mapper is shared by the address persistence and the RestTemplate.
      return new ObjectMapperFactory().createMapper();
   }
   
   @Bean
   ByteSpeedFormatter byteSpeedFormatter(ByteSizeFormatter byteSizeFormatter) {
      return new ByteSpeedFormatter(byteSizeFormatter);
   }
   
   @Bean
   ElapsedTimeFormatter elapsedTimeFormatter() {
      return new ElapsedTimeFormatter();
   }
   
   @Bean
   CompactElapsedTimeFormatter compactElapsedTimeFormatter() {
      return new CompactElapsedTimeFormatter();
   }
   
   // CoarseElapsedTimeFormatter is not declared in this class, so it has to come from an imported
   // configuration or the component scan.
   @Bean
   ElapsedTimeFormatters elapsedTimeFormatters(ElapsedTimeFormatter elapsedTimeFormatter, CoarseElapsedTimeFormatter coarseElapsedTimeFormatter, CompactElapsedTimeFormatter compactElapsedTimeFormatter) {
      return new ElapsedTimeFormatters(elapsedTimeFormatter, coarseElapsedTimeFormatter, compactElapsedTimeFormatter);
   }
   
   @Bean
   FileCountFormatter fileCountFormatter() {
      return new FileCountFormatter();
   }
   
   @Bean
   FileSpeedFormatter fileSpeedFormatter() {
      return new FileSpeedFormatter();
   }
   
   @Bean
   EventBus eventBus() {
      // One Guava EventBus for the whole UI; it delivers events synchronously on the thread that
      // posts them.
      return new EventBus();
   }
   
   @Bean
   TreePathStyle treePathStyle(RemoteServiceModel remoteServiceModel) {
      // Building this bean requires the remote service model to already hold web info with an OS
      // entry.
      return remoteServiceModel.getWebInfo().getOs().getTreePathStyle();
   }
   
   @Bean
   TreePathFactory treePathFactory(TreePathStyle style) {
      // Only the style's case-sensitivity flag reaches the factory.
      return new TreePathFactory(style.isCaseSensitive());
   }
}
