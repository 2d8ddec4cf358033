/*
 * Records the id of the last system state restore through two Spring components. Impl is active
 * only when WindowsCondition holds and is marked @Primary, so it wins injection when both exist;
 * it writes the id into the Windows registry under HKLM. Disabled only logs that setting the id is
 * disabled.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;

public interface SystemStateLastRestoreIdService {

    void setLastRestoreId(UUID lastRestoreId);

    @org.springframework.stereotype.Component
    @Conditional(WindowsCondition.class)
    @Primary
    class Impl implements SystemStateLastRestoreIdService {

        static final String REGISTRY_KEY_PARENT_PATH = "SYSTEM\\CurrentControlSet\\Control\\BackupRestore";
        static final String REGISTRY_KEY_NAME = "SystemStateRestore";
        /**
         * The full key path is SYSTEM\CurrentControlSet\Control\BackupRestore\SystemStateRestore,
         * and it holds the LastRestoreId string value.
         */
        static final String REGISTRY_KEY_PATH = REGISTRY_KEY_PARENT_PATH + "\\" + REGISTRY_KEY_NAME;
        static final String REGISTRY_VALUE_NAME = "LastRestoreId";

        private final StringResource strRes;
        private final WindowsRegistryService registryService;

        @Autowired
        public Impl(
                StringResource strRes,
                WindowsRegistryService registryService
        ) {
            this.strRes = strRes;
            this.registryService = registryService;
        }

        @Override
        public void setLastRestoreId(UUID lastRestoreId) {
            Logger LOGGER = LoggerFactory.getLogger(Impl.class);
            LOGGER.info(strRes.format("system.state.restore.setting.last.restore.id.to.0", lastRestoreId));

            // The key is created first so the value write has a key to go into. A null id fails at
            // toString only after logging and creating the key.
            registryService.createKey(WindowsRegistryRoot.HKLM, REGISTRY_KEY_PARENT_PATH, REGISTRY_KEY_NAME);
            registryService.setStringValue(WindowsRegistryRoot.HKLM, REGISTRY_KEY_PATH, REGISTRY_VALUE_NAME, lastRestoreId.toString());
        }
    }

    @org.springframework.stereotype.Component
    class Disabled implements SystemStateLastRestoreIdService {

        private final StringResource strRes;

        @Autowired
        public Disabled(
                StringResource strRes
        ) {
            this.strRes = strRes;
        }

        @Override
        public void setLastRestoreId(UUID lastRestoreId) {
            Logger LOGGER = LoggerFactory.getLogger(Disabled.class);
            // The id is not used; only this debug message is logged.
            LOGGER.debug(strRes.format("system.state.restore.setting.last.restore.id.disabled"));
        }
    }

}
