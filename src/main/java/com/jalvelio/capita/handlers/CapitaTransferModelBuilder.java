/*
 * Packages one module's base data and user data with a licence flag into a CapitaTransferModel.
 * User servers are copied so that their credentials keep only the username. If the model has no
 * base or user entry for the module, the matching field of the transfer model is null.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class CapitaTransferModelBuilder {
    public CapitaTransferModel build(boolean licenced, CapitaModel model, CapitaModule capitaModule) {
        return new CapitaTransferModel(
                licenced, getBaseModule(model, capitaModule).orElse(null),
                getUserModule(model, capitaModule).orElse(null)
        );
    }

    private Optional<CapitaUserModuleModel> getUserModule(CapitaModel model, CapitaModule capitaModule) {
        if (model.getUser().containsKey(capitaModule)) {
            CapitaUserModuleModel user = model.getUser().get(capitaModule);
            Set<CapitaUserServerModel> serversUser = new HashSet<>();
            // Each server passes through hidePassword into a new set, which is then given to a
            // builder seeded from the user module.
            user.getServers().forEach(server -> serversUser.add(hidePassword(server)));

            return Optional.of(
                    CapitaUserModuleModel.builder(user)
                    .servers(serversUser)
                    .build());
        }

        return Optional.empty();
    }

    private Optional<CapitaBaseModuleModel> getBaseModule(CapitaModel model, CapitaModule capitaModule) {
        if (model.getBase().containsKey(capitaModule)) {
            // The base module is passed on as it is, with no copy and no filtering.
            return Optional.of(model.getBase().get(capitaModule));
        }
        return Optional.empty();
    }

    private CapitaUserServerModel hidePassword(CapitaUserServerModel server) {
        // A server with credentials is rebuilt with a CredentialsModel holding only the username;
        // a server without credentials is returned unchanged.
        return server.getAuthenticationModel()
                .getCredentials()
                .map(credentialsModel -> CapitaUserServerModel.builder(server)
                        .credentials(new CredentialsModel(credentialsModel.getUsername()))
                        .build()
                ).orElse(server);
    }
}
