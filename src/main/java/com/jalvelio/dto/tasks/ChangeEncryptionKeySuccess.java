/*
 * Result of an encryption key change task, carrying the old and new key as required Jackson
 * properties; accept sends it to the visitor's overload for this type.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChangeEncryptionKeySuccess extends TaskSuccessResult {

    @JsonProperty(required = true)
    private String oldEncryptionKey;

    @JsonProperty(required = true)
    private String newEncryptionKey;

    public String getOldEncryptionKey() {
        return oldEncryptionKey;
    }

    public void setOldEncryptionKey(String value) {
        this.oldEncryptionKey = value;
    }

    public String getNewEncryptionKey() {
        return newEncryptionKey;
    }

    public void setNewEncryptionKey(String value) {
        this.newEncryptionKey = value;
    }

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Compares only the two keys and skips superclass state. A null key on this object throws
     * NullPointerException in equals and hashCode, while a null on the other object makes equals
     * return false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChangeEncryptionKeySuccess that = (ChangeEncryptionKeySuccess) o;

        if (!oldEncryptionKey.equals(that.oldEncryptionKey)) return false;
        return newEncryptionKey.equals(that.newEncryptionKey);

    }

    @Override
    public int hashCode() {
        int result = oldEncryptionKey.hashCode();
        result = 31 * result + newEncryptionKey.hashCode();
        return result;
    }
}
