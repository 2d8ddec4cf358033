package com.jalvelio.disk.win32;

public class Win32Constants {
    static final int MAX_PATH = 260;
    /**
     * This is -1 as a 64-bit handle. Handles returned through long[] are compared against it.
     */
    static final long INVALID_HANDLE_VALUE = -1;

    public static final int ERROR_SUCCESS = 0;
    static final int ERROR_FILE_NOT_FOUND = 2;
    static final int ERROR_NO_MORE_FILES = 18;
    static final int ERROR_HANDLE_EOF = 38;
    static final int ERROR_CALL_NOT_IMPLEMENTED = 120;
    static final int ERROR_INSUFFICIENT_BUFFER = 122;

    static final int FIND_FIRST_EX_LARGE_FETCH = 2;

    /**
     * These values are FILE_INFO_BY_HANDLE_CLASS indices for Get/SetFileInformationByHandleEx and
     * are not flags.
     */
    static final int FileBasicInfo = 0;
    static final int FileDispositionInfo = 4;
    static final int FileAllocationInfo = 5;
    static final int FileEndOfFileInfo = 6;

    /**
     * These are CreateFile creation dispositions. They are sequential values and must not be
     * OR-ed.
     */
    static final int CREATE_NEW = 1;
    static final int CREATE_ALWAYS = 2;
    static final int OPEN_EXISTING = 3;
    static final int OPEN_ALWAYS = 4;
    static final int TRUNCATE_EXISTING = 5;

    static final int DELETE = 0x00010000;
    static final int READ_CONTROL = 0x00020000;
    static final int WRITE_DAC = 0x00040000;
    static final int WRITE_OWNER = 0x00080000;
    static final int SYNCHRONIZE = 0x00100000;

    /**
     * These are flags for the encrypted-file raw APIs and are not the CreateFile access masks.
     */
    static final int OPEN_FOR_EXPORT = 0x0;
    static final int CREATE_FOR_IMPORT = 0x01;
    static final int CREATE_FOR_DIR = 0x02;
    static final int OVERWRITE_HIDDEN = 0x4;

    static final int ACCESS_SYSTEM_SECURITY = 0x1000000;
    static final int FILE_APPEND_DATA = 0x4;
    static final int FILE_READ_ATTRIBUTES = 0x80;
    static final int FILE_WRITE_ATTRIBUTES = 0x100;
    static final int FILE_READ_EA = 0x8;

    static final int GENERIC_READ = 0x80000000;
    static final int GENERIC_WRITE = 0x40000000;
    static final int GENERIC_ALL = 0x10000000;

    static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;
    static final int FILE_ATTRIBUTE_SYSTEM = 0x00000004;

    static final int FILE_READ_DATA = 0x00000001;
    static final int FILE_WRITE_DATA = 0x00000002;
    static final int FILE_WRITE_EA = 0x00000010;
    static final int STANDARD_RIGHTS_READ = 0x00020000;
    static final int STANDARD_RIGHTS_WRITE = 0x00020000;
    static final int FILE_SHARE_READ = 0x00000001;
    static final int FILE_SHARE_WRITE = 0x00000002;
    static final int FILE_SHARE_DELETE = 0x00000004;

    /**
     * These are NtCreateFile CreateDisposition values, which differ from the CreateFile
     * dispositions above.
     */
    static final int FILE_SUPERSEDE = 0x00000000; //If the file already exists, replace it with the given file. If it does not, create the given file.
    static final int FILE_OPEN = 0x00000001; //If the file already exists, open it instead of creating a new file. If it does not, return an error.
    static final int FILE_CREATE = 0x00000002; //If the file already exists, fail the request and do not create or open the given file. If it does not, create the given file.
    static final int FILE_OPEN_IF = 0x00000003; //If the file already exists, open it. If it does not, create the given file.
    static final int FILE_OVERWRITE = 0x00000004; //If the file already exists, open it, and overwrite it. If it does not, return an error.
    /**
     * This uses the same value as FILE_SUPERSEDE, so the two cannot be told apart by value.
     */
    static final int FILE_OVERWRITE_IF = 0x00000000; //If the file already exists, open it, and overwrite it. If it does not, create the given file.

    static final int FILE_FLAG_OPEN_REPARSE_POINT = 0x00200000;
    static final int FILE_FLAG_BACKUP_SEMANTICS = 0x02000000;
    static final int FILE_FLAG_NO_BUFFERING = 0x20000000;
    static final int FILE_FLAG_SEQUENTIAL_SCAN = 0x08000000;
    /**
     * From here on these are NtCreateFile CreateOptions bits, which reuse low values that also
     * appear among the share and access flags. Pass each one only to the call it belongs to.
     */
    static final int FILE_DELETE_ON_CLOSE = 0x00001000;
    static final int FILE_OPEN_BY_FILE_ID = 0x00002000;
    static final int FILE_OPEN_FOR_BACKUP_INTENT = 0x00004000;
    static final int FILE_WRITE_THROUGH = 0x00000002;
    static final int FILE_SEQUENTIAL_ONLY = 0x00000004;
    static final int FILE_NO_INTERMEDIATE_BUFFERING = 0x00000008;

    static final int FILE_RANDOM_ACCESS = 0x00000800;
    static final int FILE_SYNCHRONOUS_IO_ALERT = 0x00000010;
    static final int FILE_SYNCHRONOUS_IO_NONALERT = 0x00000020;
    static final int FILE_DIRECTORY_FILE = 0x00000001;
    static final int FILE_NON_DIRECTORY_FILE = 0x00000040;

    /**
     * These are DeviceIoControl codes for NTFS volume and USN journal queries.
     */
    static final int FSCTL_CREATE_USN_JOURNAL = 0x000900e7;
    static final int FSCTL_ENUM_USN_DATA = 0x000900b3;
    static final int FSCTL_GET_NTFS_FILE_RECORD = 0x00090068;
    static final int FSCTL_GET_NTFS_VOLUME_DATA = 0x00090064;
    static final int FSCTL_QUERY_USN_JOURNAL = 0x000900f4;

    static final int FILE_GENERIC_READ = 0x00120089;
    static final int FILE_GENERIC_WRITE = 0x00120116;
}
