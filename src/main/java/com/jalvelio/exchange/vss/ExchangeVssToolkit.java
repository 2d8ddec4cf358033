/*
 * Works out from the Windows registry which server setup generation is installed, and uses a VSS
 * client limited to one writer class ID to report whether that writer is present and which servers
 * and mailbox databases it describes. Both the support check and the writer-ID list require the
 * detected version to reach 14. Server discovery walks writer instances, then each metadata
 * component, and asks the path helper to resolve a database path. Results are grouped in a
 * server-to-database map, which is then flattened into ExchangeServer objects. Each discovery call
 * opens and closes its own client.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.model.ExchangeServerPath;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeVssToolkit {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeVssToolkit.class);

	/**
	 * Passed to every discovery spec and used to find the writer in the tree model, so only this
	 * writer's metadata is ever read.
	 */
	public static final UUID WRITER_CLASS_ID = UUID.fromString("4bcd15f7-76fe-1ac4-b72f-46cb1a8e7e98");
	
	static final String SOFTWARE_MICROSOFT_EXCHANGE_SETUP = "SOFTWARE\\Microsoft\\Exchange\\Setup"; 
	static final String SOFTWARE_MICROSOFT_EXCHANGE_V14_SETUP = "SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup"; 
	static final String SOFTWARE_MICROSOFT_EXCHANGE_V15_SETUP = "SOFTWARE\\Microsoft\\ExchangeServer\\v15\\Setup"; 
	static final String SERVICES = "Services"; 
	
	/**
	 * The values are 8, 14 and 15. Only their order matters, because callers compare them with >=.
	 */
	private static final int EXCHANGE_2007 = 8;
	private static final int EXCHANGE_2010 = EXCHANGE_2007 + 6;
	private static final int EXCHANGE_2013 = EXCHANGE_2007 + 7;
	
	private final StringResource strRes;
	private final VolumeShadowCopyService vssService;
	private final ExchangePathSupport pathSupport;
	
	private final WindowsRegistryService windowsRegistryService;
	
	public ExchangeVssToolkit(
			final StringResource strRes, 
			final VolumeShadowCopyService vssService,
			final ExchangePathSupport pathSupport,
			WindowsRegistryService windowsRegistryService) {
		super();
		
		this.strRes = strRes;
		this.vssService = vssService;
		this.pathSupport = pathSupport;
		this.windowsRegistryService = windowsRegistryService;
	}
	
	public List<UUID> getWriterClassIds() {
		// For example, a detected 14 or 15 gives a one-element list with WRITER_CLASS_ID, while 8
		// gives an empty list.
		return (detectGreatestInstalledExchangeVersion() >= EXCHANGE_2010) ? 
				ImmutableList.of(WRITER_CLASS_ID) : ImmutableList.of();
	}

	public boolean isSupported() {
		// Because of short-circuiting, the registry is only read when the VSS service itself
		// reports support.
		return vssService.isSupported() && detectGreatestInstalledExchangeVersion() >= EXCHANGE_2010; 
	}
	
	// Falls back to the newest known version when no setup key is found
	private int detectGreatestInstalledExchangeVersion() {
		
		// The newest key is checked first, so a machine with both the v15 and v14 setup keys
		// reports 15.
		if (windowsRegistryService.valueExists(
			WindowsRegistryRoot.HKLM, 
			SOFTWARE_MICROSOFT_EXCHANGE_V15_SETUP, 
			SERVICES)) {
			
			return EXCHANGE_2013;
		}
		
		if (windowsRegistryService.valueExists(
			WindowsRegistryRoot.HKLM, 
			SOFTWARE_MICROSOFT_EXCHANGE_V14_SETUP, 
			SERVICES)) {
			
			return EXCHANGE_2010;
		}
		
		if (windowsRegistryService.valueExists(
			WindowsRegistryRoot.HKLM, 
			SOFTWARE_MICROSOFT_EXCHANGE_SETUP, 
			SERVICES)) {
			
			return EXCHANGE_2007;
		}
		
		// The fallback of 15 passes the >= 14 checks, so a failed detection still counts as
		// supported.
		LOGGER.debug(strRes.getString("exchange.detection.failed"));
		
		return EXCHANGE_2013;
	}
	
	public boolean isRunning() {
		
		final CancellationToken cancellationToken = new CancellationToken();
		
		// Try-with-resources closes the client even if initialization throws. The new token is
		// never cancelled here, so discovery runs to completion.
		try(VssClient client = vssService.createIssueIgnoringClient()) {
			
			client.initializeForBackup(
				cancellationToken, 
				VssBackupSpec.discoverInfo(WRITER_CLASS_ID));
			
			// Discovery is limited to WRITER_CLASS_ID, so any writer left in the model means that
			// writer is registered.
			return !client.getWriterModel().isEmpty();
		}
		
	}
	
	public List<ExchangeServer> getServers() {
		
		final CancellationToken cancellationToken = new CancellationToken();
		
		try(VssClient client = vssService.createIssueIgnoringClient()) {
			
			client.initializeForBackup(
				cancellationToken, 
				VssBackupSpec.discoverInfo(WRITER_CLASS_ID));
			
			return getServers(client.getWriterModel());
		}
	}
	
	public List<ExchangeServer> getServers(VssTreeModel vssTreeModel) {
		
		// Outer key is the server path and inner key the database path, so each server and each
		// database appears only once.
		final Map<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serversMap = Maps.newHashMap();
		
		// When the writer is absent, the map stays empty and an empty list is returned.
		vssTreeModel.findWriterById(WRITER_CLASS_ID).
			ifPresent(writerModel -> loadServers(serversMap, writerModel.getInstances()));
		
		return createExchangeServersList(serversMap);
	}
	
	private void loadServers(
			Map<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serversMap, 
			final Iterable<VssTreeWriterInstanceModel> instanceModels) {
		
		for(VssTreeWriterInstanceModel instanceModel : instanceModels ) {
			loadServers(serversMap, instanceModel.getMetadata());
		}
	}

	private List<ExchangeServer> createExchangeServersList(
			final Map<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serversMap) {
		
		final List<ExchangeServer> servers = Lists.newArrayList();
		
		// HashMap iteration gives no defined order for servers or for their databases.
		for(Map.Entry<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serverEntry : 
			serversMap.entrySet()) {
			
			final ExchangeServerPath serverPath = serverEntry.getKey();
			final Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase> databasesMap = 
					serverEntry.getValue();
			
			// The database values are copied into a new list, and the third argument is always
			// empty here.
			servers.add(new ExchangeServer(
				serverPath, 
				Lists.newArrayList(databasesMap.values()), 
				Optional.empty()));
		}
		
		return servers;
	}

	private void loadServers(
			final Map<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serversMap, 
			VssWriterMetadata writerMetadata) {
		
		for(int componentIndex=0; componentIndex<writerMetadata.getComponentCount(); componentIndex++) {
			
			VssWriterMetadataComponent component = writerMetadata.getComponent(componentIndex);
			loadComponent(serversMap, component);
		}
	}

	private void loadComponent(
			final Map<ExchangeServerPath, Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase>> serversMap, 
			VssWriterMetadataComponent component) {
		
		// Components whose path cannot be resolved to a mailbox database are skipped silently.
		pathSupport.getMailboxDatabaseFullPath(component).ifPresent(databaseFullPath -> {
			
			final ExchangeMailboxDatabasePath databasePath = databaseFullPath.getDatabasePath();
			final ExchangeServerPath serverPath = databasePath.getServerPath();
			
			Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase> databasesMap;
			
			// The inner map is created lazily when a server's first database is seen and is stored
			// before filling, so later components for the same server reuse it.
			if (serversMap.containsKey(serverPath)) {
				databasesMap = serversMap.get(serverPath);
			} else {
				
				databasesMap = Maps.newHashMap();
				serversMap.put(serverPath, databasesMap);
			}
			
			// The first component seen for a database path wins. Later duplicates, including their
			// active flag and caption, are ignored.
			if (!databasesMap.containsKey(databasePath)) {
				
				final ExchangeMailboxDatabase database = new ExchangeMailboxDatabase(
					databasePath,
					databaseFullPath.isActive(),
					component.getCaption().get(),
					Optional.empty(), Optional.empty(), Optional.empty());
				
				databasesMap.put(databasePath, database);
			}
		});
	}
}
