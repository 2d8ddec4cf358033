/*
 * Runs the embedded Jetty server for the Spring MVC interface and tells the rest of the service
 * where it listens. start reads the bind address and port from the setting store, mounts a
 * DispatcherServlet over the injected web context on the caller's handler, adds a method-override
 * filter and starts Jetty. It then records the bound address, writes it through the persistence
 * and posts a started event. stop posts the stopped event before stopping Jetty. All three public
 * methods are synchronized on the instance, so server and address are never seen half-changed, and
 * start can run again only after stop has cleared the server.
 */
package com.jalvelio.service.web;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ServiceAddressSetting;
import com.jalvelio.shared.settings.WebServerPortSetting;
import com.jalvelio.shared.web.LocalWebServerStartedEvent;
import com.jalvelio.shared.web.LocalWebServerStoppedEvent;
import com.jalvelio.shared.web.WebServerAddress;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.DispatcherType;

import java.net.InetAddress;
import java.util.EnumSet;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.HiddenHttpMethodFilter;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The embedded Jetty server that carries the REST interface under /api/v1. Once it listens, its
 * address goes to webserver.json in the config directory, where the UI reads it, and a
 * LocalWebServerStartedEvent is posted for the remote tunnel.
 */
@Component
public class LocalWebServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalWebServer.class);

    public static final String CONTEXT_PATH = "/api/v1";

    private final WebApplicationContext context;
    private final SettingStore settingStore;
    private final ServiceAddressSetting serviceAddressSetting;
    private final WebServerPortSetting webServerPortSetting;
    private final WebServerAddressPersistence webServerAddressPersistence;
    private final EventBus eventBus;

    /**
     * Non-null exactly while Jetty runs. start refuses to run while it is set, and stop returns
     * early while it is null, so a second stop does nothing.
     */
    private Server server;
    /**
     * Set only after Jetty has started, so getAddress throws IllegalStateException until the first
     * successful start.
     */
    private WebServerAddress address;

    @Autowired
    public LocalWebServer(WebApplicationContext context, SettingStore settingStore,
            ServiceAddressSetting serviceAddressSetting, WebServerPortSetting webServerPortSetting,
            WebServerAddressPersistence webServerAddressPersistence, EventBus eventBus) {
        this.context = context;
        this.settingStore = settingStore;
        this.serviceAddressSetting = serviceAddressSetting;
        this.webServerPortSetting = webServerPortSetting;
        this.webServerAddressPersistence = webServerAddressPersistence;
        this.eventBus = eventBus;
    }

    /**
     * If the bind address cannot be resolved, this throws before anything is created. If
     * jetty.start throws, server stays null and start may be called again.
     */
    public synchronized WebServerAddress start(ServletContextHandler handler) throws Exception {
        Preconditions.checkState(server == null, "Web server already started");
        InetAddress bindAddress = InetAddress.getByName(serviceAddressSetting.getValue(settingStore));
        int port = webServerPortSetting.getValue(settingStore);

        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        // The literal form of the resolved address is used, so the connector binds exactly that
        // address instead of resolving a name a second time.
        connector.setHost(bindAddress.getHostAddress());
        connector.setPort(port);
        jetty.addConnector(connector);

        // The context is already refreshed; the servlet only takes it over.
        DispatcherServlet dispatcherServlet = new DispatcherServlet(context);
        ServletHolder servletHolder = new ServletHolder("dispatcher", dispatcherServlet);
        // A positive init order makes the servlet initialise when the handler starts rather than
        // on the first request, so a wiring error fails start itself.
        servletHolder.setInitOrder(1);
        handler.addServlet(servletHolder, "/*");
        // Lets clients without PATCH support send POST ...?_method=patch.
        handler.addFilter(new FilterHolder(new HiddenHttpMethodFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        jetty.setHandler(handler);
        jetty.start();
        // Assigned only after a successful start, keeping the started-twice check accurate.
        server = jetty;

        // The connector's local port is the port actually bound. With a configured port of 0 the
        // operating system picks a free one, and that picked port is what gets published, not 0.
        address = new WebServerAddress(bindAddress, connector.getLocalPort(), WebServerAddress.DEFAULT_PROTOCOL);
        LOGGER.info("Web server listening on {}://{}:{}{}", address.getProtocol(), address.getHost(),
                address.getPort(), CONTEXT_PATH);
        // Written before the event is posted, so any subscriber that reacts to the event finds the
        // address already persisted.
        webServerAddressPersistence.write(address);
        eventBus.post(new LocalWebServerStartedEvent(address));
        return address;
    }

    @PreDestroy
    public synchronized void stop() throws Exception {
        if (server == null) {
            return;
        }
        // Posted while Jetty is still serving, before it is stopped.
        eventBus.post(new LocalWebServerStoppedEvent(address));
        server.stop();
        // Cleared so start may run again and later stops return early.
        server = null;
        LOGGER.info("Web server stopped");
    }

    /**
     * @return the address the server listens on
     */
    public synchronized WebServerAddress getAddress() {
        Preconditions.checkState(address != null, "Web server not started");
        return address;
    }
}
