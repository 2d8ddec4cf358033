/*
 * Holds the string keys for backup set fields as public constants, each spelled as its lower-case
 * field name, so every user refers to one spelling.
 */
package com.jalvelio.service.backupset;

public class BackupSetKeys
{
    public static final String idKey = "id";
    public static final String nameKey = "name";
    public static final String fileKey = "file";
    public static final String filterKey = "filter";
    public static final String volumeKey = "volume";
    public static final String folderKey = "folder";
    public static final String selectKey = "select";
    public static final String excludeKey = "exclude";
    public static final String includeKey = "include";
}
