package com.jalvelio.service.web;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.shared.app.AppLayout;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.app.ApplicationInfoLogger;
import com.jalvelio.shared.app.ApplicationInfoParser;
import com.jalvelio.shared.app.DefaultExceptionHandler;
import com.jalvelio.shared.startup.AppLocations;
import com.jalvelio.shared.startup.DefaultAppLocations;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Method;

import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Starts the backup service: builds what exists before the container, hands it in as a
 * {@link ServiceConfig.ProvidedContext}, refreshes the container and opens the local web server.
 */
public class ServiceMain {

    private static final Logger LOGGER = LoggerFactory.getLogger("Startup");

    public static void main(String[] args) throws Exception {
        // Set first, so a failure in any later startup step, the main thread's included, reaches
        // DefaultExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());

        AppLocations locations = new DefaultAppLocations();
        // Set before the logging is reconfigured below, so the configuration can resolve the
        // property when it is read.
        System.setProperty("backuppro.log.dir", locations.getLogDir().getAbsolutePath());
        // A missing resource gives null here, and the start fails with a NullPointerException.
        Configurator.reconfigure(ServiceMain.class.getResource("/service-log.properties").toURI());

        FileService fileService = FileService.INSTANCE;
        StringResource strRes = new PropertiesStringResource();
        ApplicationInfo applicationInfo = new ApplicationInfoParser(strRes).parse(AppLayout.getServiceJarPath());
        new ApplicationInfoLogger(strRes, strRes.getString("service.application.name")).log(LOGGER, applicationInfo);

        ServiceConfig.ProvidedContext providedContext =
                new ServiceConfig.ProvidedContext(strRes, fileService, locations, applicationInfo);
        // The hook closes the context when the JVM exits, which stops the web server and shuts
        // down the executors.
        start(providedContext).registerShutdownHook();
    }

    /**
     * Builds and refreshes the container around the provided objects and opens the web server;
     * closing the returned context stops the server.
     */
    public static AnnotationConfigWebApplicationContext start(ServiceConfig.ProvidedContext providedContext) throws Exception {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        // A refreshable context has no bean factory before refresh, so the singleton goes in as
        // the factory is prepared.
        context.addBeanFactoryPostProcessor(beanFactory -> beanFactory.registerSingleton("providedContext", providedContext));
        // Beans are made when first needed, as the UI's lazy scan does, so a feature whose parts
        // are not built yet fails only the routes that use it.
        context.addBeanFactoryPostProcessor(beanFactory -> {
            // Plain post-processors added to the context run after the registry post-processors,
            // ConfigurationClassPostProcessor among them. So this loop sees every scanned and
            // imported definition. Singletons from registerSingleton have no definition and are
            // not listed.
            for (String name : beanFactory.getBeanDefinitionNames()) {
                beanFactory.getBeanDefinition(name).setLazyInit(true);
            }
        });
        context.register(ServiceConfig.class);
        // The servlet context exists before the server starts, so the MVC beans get it on refresh.
        ServletContextHandler servletContextHandler = new ServletContextHandler(LocalWebServer.CONTEXT_PATH);
        context.setServletContext(servletContextHandler.getServletContext());
        context.refresh();
        try {
            // Before the web server, so the beans that follow its start event hear it.
            startBackgroundWork(context);
            context.getBean(LocalWebServer.class).start(servletContextHandler);
        }
        catch (Exception ex) {
            // Closing on failure stops what refresh and startBackgroundWork already built, such as
            // the session executor and the task scheduler. Their non-daemon threads would
            // otherwise keep the JVM alive after a failed start.
            context.close();
            throw ex;
        }
        return context;
    }

    /**
     * Builds every bean with start-up ({@code @PostConstruct}), scheduled ({@code @Scheduled}) or
     * event-bus ({@code @Subscribe}) work, which nothing else asks for. One that cannot be built
     * here, such as a feature whose Windows parts are missing, is logged and the start goes on.
     */
    private static void startBackgroundWork(AnnotationConfigWebApplicationContext context) {
        for (String name : context.getBeanDefinitionNames()) {
            // getType can give null when the type is only known by building the bean; such a bean
            // is not built here.
            Class<?> type = context.getType(name);
            if (type != null && hasBackgroundWork(ClassUtils.getUserClass(type))) {
                try {
                    // The beans are lazy, so this call is what builds the bean and runs its
                    // @PostConstruct method.
                    context.getBean(name);
                } catch (BeansException ex) {
                    LOGGER.error("Could not start {}", name, ex);
                }
            }
        }
    }

    private static boolean hasBackgroundWork(Class<?> type) {
        // Walks the superclasses up to Object, so an annotated inherited method counts. Interfaces
        // are not looked at.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(PostConstruct.class) || method.isAnnotationPresent(Scheduled.class)
                        || method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }
}
