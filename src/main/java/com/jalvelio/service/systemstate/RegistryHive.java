/*
 * Holds one registry hive's ordering value, Windows registry root, name and the factory that
 * creates items for it. All four are fixed at construction and exposed through getters.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.registry.win32.WindowsRegistryRoot;

class RegistryHive {
    private final int order;
    private final WindowsRegistryRoot root;
    private final String name;
    private final RegistryItemFactory itemFactory;

    RegistryHive(
            int order,
            WindowsRegistryRoot root,
            String name,
            RegistryItemFactory itemFactory
    ) {
        this.order = order;
        this.root = root;
        this.name = name;
        this.itemFactory = itemFactory;
    }

    public int getOrder() {
        return order;
    }

    public WindowsRegistryRoot getRoot() {
        return root;
    }

    public String getName() {
        return name;
    }

    RegistryItemFactory getItemFactory() {
        return itemFactory;
    }
}
