package com.jalvelio.disk.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * NtDll extensions.
 */
@SuppressFBWarnings(
    justification = "Unused fields required by API call",
    value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD",
        "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD",
        "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",
        "NM_FIELD_NAMING_CONVENTION"})
interface NtDllEx extends StdCallLibrary {
  /**
   * Access to single NtDll instance.
   */
  NtDllEx INSTANCE = Native.load(
      "NtDll", NtDllEx.class, W32APIOptions.DEFAULT_OPTIONS);

  // Information class value passed to NtQuerySystemInformation to request
  // SYSTEM_EXTENDED_HANDLE_INFORMATION.
  int SystemExtendedHandleInformation = 0x40;

  /**
   * Writes all EAs for a file.
   *
   * @param fileHandle the handle to the file; cannot be {@code null}.
   * @param ioBlock the status block; cannot be {@code null}.
   * @param buffer the data buffer; cannot be {@code null}.
   * @param length the length of the data buffer.
   * @return the completion status of the operation.
   */
  int NtSetEaFile(WinNT.HANDLE fileHandle, Pointer ioBlock, Pointer buffer, int length);

  /**
   * Retrieves system information.
   *
   * @param systemInformationClass the type of system information to be queried.
   * @param systemInformation buffer to write info to; cannot be {@code null}.
   * @param systemInformationLength size of provided buffer.
   * @param returnLength buffer to write size of written data.
   * @return the completion status of the operation.
   */
  int NtQuerySystemInformation(
      int systemInformationClass,
      Pointer systemInformation,
      int systemInformationLength,
      WinDef.ULONGByReference returnLength);

  /**
   * Duplicates an object handle.
   *
   * @param sourceProcessHandle handle of a process; cannot be {@code null}.
   * @param sourceHandle handle to a process object; cannot be {@code null}.
   * @param targetProcessHandle handle to a process, can be {@code null}.
   * @param targetHandle reference to new handle; cannot be {@code null}.
   * @param desiredAccess the access requested.
   * @param handleAttributes a bitmask with object attributes.
   * @param options the requested access options.
   * @return completion status of the operation.
   */
  int NtDuplicateObject(
      WinNT.HANDLE sourceProcessHandle,
      WinNT.HANDLE sourceHandle,
      WinNT.HANDLE targetProcessHandle,
      WinNT.HANDLEByReference targetHandle,
      int desiredAccess,
      int handleAttributes,
      int options);

  /**
   * Retrieves information about an object handle.
   *
   * @param dupHandle the handle to query.
   * @param information the type of object information to be queried.
   * @param heap buffer to write info to.
   * @param length size of provided buffer.
   * @param alength buffer to write size of written data.
   * @return completion status of the operation.
   */
  int NtQueryObject(WinNT.HANDLE dupHandle, int information, Pointer heap, int length,
      WinDef.ULONGByReference alength);

  /**
   * Extended handle table entry.
   */
  @Structure.FieldOrder({
      "Object",
      "UniqueProcessId",
      "HandleValue",
      "GrantedAccess",
      "CreatorBackTraceIndex",
      "ObjectTypeIndex",
      "HandleAttributes",
      "Reserved"
  })
  class SYSTEM_HANDLE_TABLE_ENTRY_INFO_EX extends Structure {
    public WinDef.PVOID Object = new WinDef.PVOID();
    public BaseTSD.ULONG_PTR UniqueProcessId = new BaseTSD.ULONG_PTR();
    public BaseTSD.ULONG_PTR HandleValue = new BaseTSD.ULONG_PTR();
    public int GrantedAccess;
    public short CreatorBackTraceIndex;
    public short ObjectTypeIndex;
    public int HandleAttributes;
    public int Reserved;
  }

  /**
   * Extended system handle information.
   */
  @Structure.FieldOrder({
      "NumberOfHandles",
      "Reserved",
      "Handles"
  })
  class SYSTEM_EXTENDED_HANDLE_INFORMATION extends Structure {
    public BaseTSD.ULONG_PTR NumberOfHandles = new BaseTSD.ULONG_PTR();
    public BaseTSD.ULONG_PTR Reserved = new BaseTSD.ULONG_PTR();
    // Starts with one element so the structure has a nonzero size before the real handle count is
    // known.
    public SYSTEM_HANDLE_TABLE_ENTRY_INFO_EX[] Handles = new SYSTEM_HANDLE_TABLE_ENTRY_INFO_EX[1];

    /**
     * Only updates {@code NumberOfHandles} from the length of {@code Handles};
     * nothing is written to native memory.
     */
    @Override
    public void write() {
      // Only the length of the Java array is written to the count field.
      NumberOfHandles.setValue(Handles.length);
    }

    @Override
    public void read() {
      // first "NumberOfHandles" value so we know how much info is needed for "Handles"
      BaseTSD.ULONG_PTR handleCount = (BaseTSD.ULONG_PTR) readField("NumberOfHandles");
      // The array is resized from the native count before super.read so the whole handle table is
      // mapped; the buffer must be large enough for that many entries.
      Handles = new SYSTEM_HANDLE_TABLE_ENTRY_INFO_EX[handleCount.intValue()];

      super.read();
    }
  }

  // Length and MaximumLength are byte counts of the UTF-16 data behind Buffer, not character
  // counts.
  @Structure.FieldOrder({"Length", "MaximumLength", "Buffer"})
  class UNICODE_STRING extends Structure {
      public short Length = 0;
      public short MaximumLength = 0;
      public Pointer Buffer;
  }

  @Structure.FieldOrder({"GenericRead", "GenericWrite", "GenericExecute", "GenericAll"})
  class GENERIC_MAPPING extends Structure {
      public int GenericRead;
      public int GenericWrite;
      public int GenericExecute;
      public int GenericAll;
  }

  // Field order must match the native object type layout, since JNA maps fields by this list.
  @Structure.FieldOrder({
      "Name",
      "TotalNumberOfObjects",
      "TotalNumberOfHandles",
      "TotalPagedPoolUsage",
      "TotalNonPagedPoolUsage",
      "TotalNamePoolUsage",
      "TotalHandleTableUsage",
      "HighWaterNumberOfObjects",
      "HighWaterNumberOfHandles",
      "HighWaterPagedPoolUsage",
      "HighWaterNonPagedPoolUsage",
      "HighWaterNamePoolUsage",
      "HighWaterHandleTableUsage",
      "InvalidAttributes",
      "GenericMapping",
      "ValidAccess",
      "SecurityRequired",
      "MaintainHandleCount",
      "MaintainTypeList",
      "PoolType",
      "PagedPoolUsage",
      "NonPagedPoolUsage"})
  class OBJECT_TYPE_INFORMATION extends Structure {
      // Name is embedded by value, so its Buffer points at memory the native call owns.
      public UNICODE_STRING Name;
      public int TotalNumberOfObjects;
      public int TotalNumberOfHandles;
      public int TotalPagedPoolUsage;
      public int TotalNonPagedPoolUsage;
      public int TotalNamePoolUsage;
      public int TotalHandleTableUsage;
      public int HighWaterNumberOfObjects;
      public int HighWaterNumberOfHandles;
      public int HighWaterPagedPoolUsage;
      public int HighWaterNonPagedPoolUsage;
      public int HighWaterNamePoolUsage;
      public int HighWaterHandleTableUsage;
      public int InvalidAttributes;
      public GENERIC_MAPPING GenericMapping;
      public int ValidAccess;
      public short SecurityRequired;
      public short MaintainHandleCount;
      public short MaintainTypeList;
      public int PoolType;
      public int PagedPoolUsage;
      public int NonPagedPoolUsage;
  }
}
