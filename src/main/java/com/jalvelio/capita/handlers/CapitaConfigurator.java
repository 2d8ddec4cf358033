package com.jalvelio.capita.handlers;

import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class CapitaConfigurator {

	/**
	 * Sets the User settings of the provided module.
	 */
	public CapitaModel setModule(CapitaModel source, CapitaModule module, CapitaUserModuleModel moduleModel) {
		Map<CapitaModule, CapitaUserModuleModel> user = new HashMap<>(source.getUser());
		// The map of the source model may be immutable, so a mutable copy is changed and the
		// source is left untouched.
		if (user.isEmpty())
			user = new HashMap<>();

		user.put(module, moduleModel);
		return CapitaModel.builder(source).user(user).build();
	}

	/**
	 * Sets or removes the Base settings of the provided module.
	 */
	CapitaModel setModule(CapitaModel source, CapitaModule module, Optional<CapitaBaseModuleModel> moduleModel) {
		Map<CapitaModule, CapitaBaseModuleModel> base = new HashMap<>(source.getBase());
		// Same rule as the user map: a mutable copy is changed, never the map of the source
		// model.
		if (base.isEmpty())
			base = new HashMap<>();

		if (moduleModel.isPresent())
			base.put(module, moduleModel.get());
		else
			base.remove(module);
		return CapitaModel.builder(source).base(base).build();
	}

	/**
	 * Sets the selected databases of the given server in the given module.
	 */
	CapitaModel setDatabasesBase(CapitaModel source, CapitaModule module, UUID serverId,
								 List<CapitaBaseDatabaseModel> databases) {
		Optional<CapitaBaseModuleModel> baseModuleModel = Optional.ofNullable(source.getBase().get(module));
		Set<CapitaBaseServerModel> servers = baseModuleModel.map(CapitaBaseModuleModel::getServers).orElseGet(Sets::newHashSet);
		// An unknown server id yields a new server model with that id and no other fields set.
		CapitaBaseServerModel serverOld = CapitaUtils.getBaseServerModel(servers, serverId).orElse(
				CapitaBaseServerModel.builder().id(serverId).build());
		Set<CapitaBaseDatabaseModel> databasesDisk = serverOld.getDatabases();

		final Set<CapitaBaseDatabaseModel> databasesToAdd = new HashSet<>();
		// Stored entries win over the passed ones when their ids match, so settings already on
		// disk are kept; databases that are not passed are dropped.
		databases.forEach(database -> databasesToAdd
				.add(CapitaUtils.getBaseDatabaseModel(databasesDisk, database.getId()).orElse(database)));

		final CapitaBaseServerModel serverNew = CapitaBaseServerModel.builder(serverOld).databases(databasesToAdd).build();
		// Removing by id first keeps one entry per server id, even when equals also compares other
		// fields.
		servers.removeIf(server -> Objects.equals(server.getId(), serverNew.getId()));
		servers.add(serverNew);
		return setModule(source, module, Optional.of(CapitaBaseModuleModel.builder(baseModuleModel).servers(servers)
				.build()));
	}

	/**
	 * Sets the selected servers of the given module.
	 */
	CapitaModel setServersBase(CapitaModel source, CapitaModule module, Set<CapitaBaseServerModel> servers) {
		// When the module has no base model this is a no-op and returns the source unchanged.
		CapitaBaseModuleModel capitaBaseModuleModel = source.getBase().get(module);
		if (capitaBaseModuleModel == null)
			return source;
		return setModule(source, module,
				Optional.of(CapitaBaseModuleModel.builder(capitaBaseModuleModel).servers(servers).build()));
	}

	/**
	 * Sets the selected directories of the given module.
	 */
	CapitaModel setDirectoriesBase(CapitaModel source, CapitaModule module,
								   Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories) {
		// Same rule as setServersBase: without a base model the source is returned unchanged.
		CapitaBaseModuleModel capitaBaseModuleModel = source.getBase().get(module);
		if (capitaBaseModuleModel == null)
			return source;

		return setModule(source, module,
				Optional.of(CapitaBaseModuleModel.builder(capitaBaseModuleModel).directories(directories).build()));
	}

	/**
	 * Builds {@link CapitaModel} from a map of transfer models per module.
	 */
	public CapitaModel setTransferModules(CapitaModel source, Map<CapitaModule, CapitaTransferModel> modules) {
		// Base and user maps are rebuilt from scratch, so modules absent from the passed map lose
		// both kinds of settings.
		Map<CapitaModule, CapitaBaseModuleModel> baseModules = new HashMap<>();
		Map<CapitaModule, CapitaUserModuleModel> userModules = new HashMap<>();

		modules.forEach((k, v) -> fillModules(k, v, baseModules, userModules));
		return CapitaModel.builder(source).base(ImmutableMap.copyOf(baseModules)).user(ImmutableMap.copyOf(userModules))
				.build();
	}

	private void fillModules(CapitaModule module, CapitaTransferModel model,
							 Map<CapitaModule, CapitaBaseModuleModel> baseModules,
							 Map<CapitaModule, CapitaUserModuleModel> userModules) {
		// A null part leaves that module out of the map, because ImmutableMap.copyOf rejects null
		// values.
		if (model.getBase() != null)
			baseModules.put(module, model.getBase());
		if (model.getUser() != null)
			userModules.put(module, model.getUser());
	}

}
