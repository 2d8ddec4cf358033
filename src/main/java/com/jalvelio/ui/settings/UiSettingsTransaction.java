/*
 * Public UiSettings view of a settings transaction. Every read, write, reload and commit is passed
 * straight to the package-private UiSettingsTransactionInternal it wraps, so lookup order, null
 * handling and diffing all come from that class. Only code in this package can construct it.
 */
package com.jalvelio.ui.settings;

import java.util.Map;

public class UiSettingsTransaction implements UiSettings {

    private final UiSettingsTransactionInternal transaction;

    UiSettingsTransaction(UiSettingsTransactionInternal transaction) {
        this.transaction = transaction;
    }

    @Override
    public boolean getBoolean(String key) {
        // Reads see values set earlier in the same transaction before any commit, unless the key
        // is profiled.
        return transaction.getBoolean(key);
    }

    @Override
    public int getInteger(String key) {
        return transaction.getInteger(key);
    }

    @Override
    public String getString(String key) {
        return transaction.getString(key);
    }

    @Override
    public <T extends Enum<T>> T getEnum(String key, Class<T> klass) {
        return transaction.getEnum(key, klass);
    }

    @Override
    public void setBoolean(String key, Boolean value) {
        // Writes stay local to the transaction until commit is called.
        transaction.setBoolean(key, value);
    }

    @Override
    public void setInteger(String key, Integer value) {
        transaction.setInteger(key, value);
    }

    @Override
    public void setString(String key, String value) {
        transaction.setString(key, value);
    }

    @Override
    public void setEnum(String key, Enum<?> value) {
        transaction.setEnum(key, value);
    }

    @Override
    public Map<String, String> getAll() {
        return transaction.getAll();
    }

    @Override
    public boolean isProfiled(String key) {
        return transaction.isProfiled(key);
    }

    /**
     * Reloads the profiled values from the settings object.
     */
    public void reload() {
        transaction.reload();
    }

    /**
     * Patches the settings object with the values changed since the last commit.
     */
    public void commit() {
        transaction.commit();
    }

}
