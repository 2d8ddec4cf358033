/*
 * Exposes a native backup-components object, held as a long handle, to Java. Each public method
 * checks and converts its Java arguments, then calls a private static native method with the
 * handle as the first argument, and returns the native HRESULT as is instead of throwing. Native
 * code fills one-element arrays or 16-byte buffers, and their contents are copied into Atomic
 * holders that the caller supplies. Calls that start asynchronous work wrap the returned native
 * handle in a VssAsync that carries this object's timeout, but only when the call succeeded. GUIDs
 * cross as 16-byte arrays through Win32VssUtils, and BSTRs are made and freed through
 * Win32Services.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.vsstypes.VssBackupType;
import com.jalvelio.vsstypes.VssComponentType;
import com.jalvelio.vsstypes.VssFileRestoreStatus;
import com.jalvelio.vsstypes.VssRestoreType;
import com.jalvelio.vsstypes.VssWriterId;
import com.google.common.base.Preconditions;
import com.sun.jna.platform.win32.W32Errors;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The class is package-private, so only code in this package can name it or reach its native
 * handle, even though most methods are public.
 */
class VssBackupComponents {

    static final int DEFAULT_VSS_TIMEOUT_IN_MILLIS = 1200000; // 20 minutes
    
    // size in bytes of a VSS id (GUID)
    private static final int UUID_SIZE = 16;
    
	private final StringResource strRes;
	private final Win32Services win32;
	private final VssObjectPropertiesFactory objectPropertiesFactory;
	/**
	 * Native object pointer passed first to every native call; it is final, so release() does not
	 * clear it.
	 */
	private final long handle;
	/**
	 * The single constructor always replaces this initializer with its timeout argument, and the
	 * value ends up in every VssAsync this class creates.
	 */
	private int timeout = DEFAULT_VSS_TIMEOUT_IN_MILLIS;
	
	/**
	 * Performs no validation: a null win32 or objectPropertiesFactory only surfaces when a method
	 * that uses it runs, and timeout is stored exactly as given.
	 */
	public VssBackupComponents(StringResource strRes, Win32Services win32, VssObjectPropertiesFactory objectPropertiesFactory, long handle, int timeout) {
		this.strRes = strRes;
		this.win32 = win32;
		this.objectPropertiesFactory = objectPropertiesFactory;
		this.handle = handle;
		this.timeout = timeout;
	}

	long getHandle() {
		return handle;
	}
	
	public int initializeForBackup() {
		return InitializeForBackup(handle);
	}
	
	public int initializeForRestore(String xml) {
	    // The string is copied into a native BSTR for the call and released right after, whatever
	    // the result, so the native side may not hold on to that pointer past the call.
	    long bstrXml = win32.stringToBstr(xml);
	    int hr = InitializeForRestore(handle, bstrXml);
	    win32.releaseBstr(bstrXml);
	    return hr;
	}
	
	/**
	 * On failure async is left as it was, so a caller that reads it without checking the HRESULT
	 * may get a stale or null VssAsync; on success it wraps param[0], the native async handle,
	 * with this object's timeout.
	 */
	public int prepareForBackup(AtomicReference<VssAsync> async) {
		long[] param = new long[1];
		int hr = PrepareForBackup(handle, param);
		if (W32Errors.SUCCEEDED(hr)) {			
			async.set(new VssAsync(strRes, param[0], timeout));
		}
		return hr;
	}
	
	/**
	 * Same pattern as prepareForBackup: the out holder is only set when the HRESULT succeeded.
	 */
	public int preRestore(AtomicReference<VssAsync> async) {
		long[] param = new long[1];
		int hr = PreRestore(handle, param);
		if (W32Errors.SUCCEEDED(hr)) {			
			async.set(new VssAsync(strRes, param[0], timeout));
		}
		return hr;
	}
	
	public int postRestore(AtomicReference<VssAsync> async) {
		long[] param = new long[1];
		int hr = PostRestore(handle, param);
		if (W32Errors.SUCCEEDED(hr)) {			
			async.set(new VssAsync(strRes, param[0], timeout));
		}
		return hr;
	}
	
	public int getWriterComponentsCount(AtomicInteger countOut) {
		int[] param = new int[1];
		int hr = GetWriterComponentsCount(handle, param);
		// Set even when the call failed; the array starts at 0, so a failed call that writes
		// nothing gives countOut 0.
		countOut.set(param[0]);
		return hr;		
	}
	
	public int getWriterComponents(int index, AtomicLong componentsOut) {
		long[] param = new long[1];
		int hr = GetWriterComponents(handle, index, param);
		// componentsOut receives a raw native pointer as a long, set whether or not the call
		// succeeded, and it is 0 if native code wrote nothing.
		componentsOut.set(param[0]);
		return hr;				
	}
	
	public int addComponent(UUID writerClassId,
						    UUID instanceId,
						    VssComponentType type,
						    String logicalPath,
						    String componentName) {
	    // logicalPath is the one string not checked, so it may be null and is passed through to
	    // native code unchanged.
	    Preconditions.checkNotNull(writerClassId, "writerClassId");
	    Preconditions.checkNotNull(instanceId, "instanceId");
	    Preconditions.checkNotNull(type, "type");
	    Preconditions.checkNotNull(componentName, "componentName");
	    // checkState throws IllegalStateException for an undefined type; it runs after the null
	    // checks, so type.getCode() below cannot fail.
	    Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
		// Both ids go through toBytes, the conversion used for writer ids in this class, whereas
		// snapshot and provider ids use toJavaUUIDToVssId.
		return AddComponent(handle, Win32VssUtils.toBytes(writerClassId), Win32VssUtils.toBytes(instanceId), type.getCode(), logicalPath, componentName);
	}
	
	public int enableWriterClasses(UUID[] writerClassIds) {
		// The count sent is the array length, so an empty array sends 0 ids, and a null array
		// throws before native code runs.
		return EnableWriterClasses(handle, Win32VssUtils.toBytes(writerClassIds), writerClassIds.length);
	}
	
	public int disableWriterClasses(UUID[] writerClassIds) {
		return DisableWriterClasses(handle, Win32VssUtils.toBytes(writerClassIds), writerClassIds.length);
	}
	
	public int disableWriterInstances(UUID[] writerInstanceIds) {
		return DisableWriterInstances(handle, Win32VssUtils.toBytes(writerInstanceIds), writerInstanceIds.length);
	}

	public int setBackupState(boolean selectComponents,
							  boolean backupBootableSystemState,
							  VssBackupType backupType,
							  boolean partialFileSupport) {
		// backupType is not null-checked; a null value fails with a NullPointerException at
		// getCode().
		return SetBackupState(handle, selectComponents, backupBootableSystemState, backupType.getCode(), partialFileSupport);
	}
	
	public int gatherWriterMetadata(AtomicReference<VssAsync> async) {
		long[] param = new long[1];
		int hr = GatherWriterMetadata(handle, param);
		if (W32Errors.SUCCEEDED(hr)) {			
			async.set(new VssAsync(strRes, param[0], timeout));
		}
		return hr;
	}
		
	public int getWriterMetadataCount(AtomicInteger count) {
		int[] pWriterCount = new int[1];
		int hr = GetWriterMetadataCount(handle, pWriterCount);
		count.set(pWriterCount[0]);
		return hr;
	}	
	
	public int getWriterMetadata(int index,
							     AtomicReference<UUID> writerInstanceId,
							     AtomicLong metadata) {
		// Buffer for the writer instance GUID that the native call fills.
		byte[] pWriterInstanceID = new byte[UUID_SIZE];
		long[] param = new long[1];
		int hr = GetWriterMetadata(handle, index, pWriterInstanceID, param);
		
		// Both outputs are set even on failure, converted from whatever the buffers then hold, so
		// they mean something only when the HRESULT succeeded.
		writerInstanceId.set(Win32VssUtils.toUUID(pWriterInstanceID));
		metadata.set(param[0]);
		return hr;
	}
	
	public int gatherWriterStatus(AtomicReference<VssAsync> async) {
		long[] param = new long[1];
		int hr = GatherWriterStatus(handle, param);
		if (W32Errors.SUCCEEDED(hr)) {			
			async.set(new VssAsync(strRes, param[0], timeout));
		}
		return hr;
	}
	
	public int getWriterStatusCount(AtomicInteger count) {
		int[] pWriterCount = new int[1];
		int hr = GetWriterStatusCount(handle, pWriterCount);
		count.set(pWriterCount[0]);
		return hr;
	}	
	
	public int getWriterStatus(int index, AtomicReference<VssWriterStatus> writerStatus) {
		byte[] pClassID = new byte[UUID_SIZE];
		byte[] pInstanceID = new byte[UUID_SIZE];
		long[] pWriterName = new long[1];
		int[] pWriterState = new int[1];
		int[] pWriterError = new int[1];
		
		// One native call fills all five outputs; only pWriterName holds a native BSTR that needs
		// freeing.
		int hr = GetWriterStatus(handle, index, pClassID, pInstanceID, pWriterName, pWriterState, pWriterError);
		if (W32Errors.SUCCEEDED(hr)) {
            // The class and instance ids become one VssWriterId, and the name is copied into a
            // Java string here, before the BSTR is released below.
            VssWriterId writerId = new VssWriterId(Win32VssUtils.toUUID(pClassID), Win32VssUtils.toUUID(pInstanceID));
            VssWriterStatus status = new VssWriterStatus(writerId,
                                                         win32.bstrToString(pWriterName[0]),
                                                         VssWriterState.fromCode(pWriterState[0]),
                                                         pWriterError[0]);
            writerStatus.set(status);
		}
	    // Runs on both paths, so a BSTR returned alongside a failing HRESULT is also freed;
	    // writerStatus itself is untouched on failure.
	    win32.releaseBstr(pWriterName[0]);
		return hr;
	}
	
	public int setContext(VssSnapshotContext context) {
	    // context must be non-null, and unlike the setters below there is no undefined-value
	    // check.
	    return SetContext(handle, context.getCode());
	}
	
	public int setBackupOptions(UUID writerClassId,
								VssComponentType type,
								String logicalPath,
								String componentName,
								String backupOptions) {
        // backupOptions and logicalPath may be null; only the writer class id, the type and the
        // component name are required.
        Preconditions.checkNotNull(writerClassId, "writerClassId");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(componentName, "componentName");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
	    return SetBackupOptions(handle, Win32VssUtils.toBytes(writerClassId), type.getCode(), logicalPath, componentName, backupOptions);
	}
	
	public int setRestoreOptions(UUID writerClassId,
								 VssComponentType type,
								 String logicalPath,
								 String componentName,
								 String restoreOptions) {
        Preconditions.checkNotNull(writerClassId, "writerClassId");
        Preconditions.checkNotNull(componentName, "componentName");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
	    return SetRestoreOptions(handle, Win32VssUtils.toBytes(writerClassId), type.getCode(), logicalPath, componentName, restoreOptions);
	}
	
	public int setFileRestoreStatus(UUID writerClassId,
									VssComponentType type,
									String logicalPath,
									String componentName,
									VssFileRestoreStatus status) {
        Preconditions.checkNotNull(writerClassId, "writerClassId");
        Preconditions.checkNotNull(componentName, "componentName");
        Preconditions.checkNotNull(status, "status");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
        // Both the component type and the file status have their own undefined check, so either
        // one fails before native code runs.
        Preconditions.checkState(status != VssFileRestoreStatus.VSS_RS_UNDEFINED, "file status may not be undefined");
	    return SetFileRestoreStatus(handle, Win32VssUtils.toBytes(writerClassId), type.getCode(), logicalPath, componentName, status.getCode());
	}
	
	public int setRestoreState(VssRestoreType type) {
        Preconditions.checkNotNull(type, "type");
        // The only checks are that type is non-null and is not VSS_RTYPE_UNDEFINED.
        Preconditions.checkState(type != VssRestoreType.VSS_RTYPE_UNDEFINED, "restore type may not be undefined");
	    return SetRestoreState(handle, type.getCode());
	}
	
	public int setSelectedForRestore(UUID writerClassId,
									 VssComponentType type,
									 String logicalPath,
									 String componentName,
									 boolean selectedForRestore) {
        Preconditions.checkNotNull(writerClassId, "writerClassId");
        Preconditions.checkNotNull(componentName, "componentName");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
	    return SetSelectedForRestore(handle, Win32VssUtils.toBytes(writerClassId), type.getCode(), logicalPath, componentName, selectedForRestore);	
	}
	
	public int setBackupSucceeded(UUID writerClassId,
								  UUID instanceId,
	                              VssComponentType type,
	                              String logicalPath,
	                              String componentName,
	                              boolean succeeded) {
        // Both the writer class id and the instance id are required here, as in addComponent,
        // whereas the other per-component setters take only the class id.
        Preconditions.checkNotNull(writerClassId, "writerClassId");
        Preconditions.checkNotNull(instanceId, "instanceId");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(componentName, "componentName");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
	    return SetBackupSucceeded(handle, Win32VssUtils.toBytes(writerClassId), Win32VssUtils.toBytes(instanceId), type.getCode(), logicalPath, componentName, succeeded);
	}
	
	public int backupComplete(AtomicReference<VssAsync> async) {
		long[] param = new long[1];
		int hr = BackupComplete(handle, param);
		if (W32Errors.SUCCEEDED(hr)) {			
			async.set(new VssAsync(strRes, param[0], timeout));
		}
		return hr;		
	}
	
	public int startSnapshotSet(AtomicReference<UUID> snapshotSetId) {
		byte[] param = new byte[UUID_SIZE];
		int hr = StartSnapshotSet(handle, param);
		// The id is set even if the call fails, and it is read with toVssIdToJavaUUID rather than
		// toUUID.
		snapshotSetId.set(Win32VssUtils.toVssIdToJavaUUID(param));
		return hr;
	}
	
	public int isVolumeSupported(String volumeName, AtomicBoolean supported) {
		boolean[] param = new boolean[1];
		// Native code fills this but nothing reads it, so the provider id is discarded and only
		// the supported flag reaches the caller.
		byte[] providerId = new byte[UUID_SIZE];
		int hr = IsVolumeSupported(handle, providerId, volumeName, param);
		// Set regardless of hr; a failed call that writes nothing leaves false, the array's
		// initial value.
		supported.set(param[0]);
		return hr;
	}
	
	public int addRestoreSubComponent(UUID writerClassId,
			 						  VssComponentType type,
			 						  String logicalPath,
			 						  String componentName,
			 						  String subComponentLogicalPath,
			 						  String subComponentName,
			 						  boolean repair) {
        Preconditions.checkNotNull(writerClassId, "writerClassId");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(componentName, "componentName");
        // Unlike the other setters, both subcomponent strings are required, while logicalPath may
        // still be null.
        Preconditions.checkNotNull(subComponentLogicalPath, "subComponentLogicalPath");
        Preconditions.checkNotNull(subComponentName, "subComponentName");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
        return AddRestoreSubcomponent(handle, Win32VssUtils.toBytes(writerClassId), type.getCode(), logicalPath, componentName, subComponentLogicalPath, subComponentName, repair);
	}	
		
	public int addToSnapshotSet(String volume, UUID providerId, AtomicReference<UUID> snapshotId) {
		// The provider id goes out through toJavaUUIDToVssId and the snapshot id comes back
		// through toVssIdToJavaUUID.
		byte[] providerIdBytes = Win32VssUtils.toJavaUUIDToVssId(providerId);
		byte[] snapshotIdBytes = new byte[UUID_SIZE];
		
		int hr = AddToSnapshotSet(handle, volume, providerIdBytes, snapshotIdBytes);
		// Set even when the call fails.
		snapshotId.set(Win32VssUtils.toVssIdToJavaUUID(snapshotIdBytes));
		return hr;		
	}	

	public int doSnapshotSet(AtomicReference<VssAsync> async) {
		long[] param = new long[1];
		int hr = DoSnapshotSet(handle, param);
		if (W32Errors.SUCCEEDED(hr)) {			
			async.set(new VssAsync(strRes, param[0], timeout));
		}
		return hr;
	}
	
	public int getSnapshotProperties(UUID snapshotId, AtomicReference<VssSnapshotProperties> properties) {
		byte[] id = Win32VssUtils.toJavaUUIDToVssId(snapshotId);
		// A fresh native property holder is created on each call, and its handle is passed in for
		// native code to fill.
		VssObjectPropertiesFactory.VssSnapshotProp prop = objectPropertiesFactory.newSnapshotProp();
		int hr = GetSnapshotProperties(handle, id, prop.getObjectHandle());
		if (W32Errors.SUCCEEDED(hr)) {
			// On success the holder passes into the VssSnapshotProperties and is not closed here;
			// on failure nothing else refers to it, so it is closed below.
			properties.set(new VssSnapshotProperties(prop));
		}
		else {
			prop.close();
		}
		return hr;
	}

	public int abortBackup() {
		return AbortBackup(handle);
	}	
	
	public int freeWriterMetaData() {
		return FreeWriterMetadata(handle);
	}
	
	public int freeWriterStatus() {
		return FreeWriterStatus(handle);
	}	

	public int deleteSnapshots(UUID sourceObjectId, VssObjectType sourceObjectType, boolean forceDelete, AtomicInteger deletedSnapshots, AtomicReference<UUID> nonDeletedSnapshotID) {
		byte[] id = Win32VssUtils.toJavaUUIDToVssId(sourceObjectId);
		int[] pDeletedSnapshots = new int[1];
		byte[] pNonDeletedSnapshotID = new byte[UUID_SIZE];

		// sourceObjectType must be non-null, and its code is sent as an int.
		int hr = DeleteSnapshots(handle, id, sourceObjectType.getCode(), forceDelete, pDeletedSnapshots, pNonDeletedSnapshotID);
		// Both outputs are set whatever the HRESULT, so a failure that writes nothing reports 0
		// deleted snapshots.
		deletedSnapshots.set(pDeletedSnapshots[0]);
		nonDeletedSnapshotID.set(Win32VssUtils.toVssIdToJavaUUID(pNonDeletedSnapshotID));
		return hr;
	}		
	
	public int saveAsXML(AtomicReference<String> xmlOut) {
	    long[] xml = new long[1];
	    // The XML comes back as a BSTR, which is copied only on success but freed on both paths,
	    // after the copy.
	    int hr = SaveAsXML(handle, xml);
	    if (W32Errors.SUCCEEDED(hr)) {
	        xmlOut.set(win32.bstrToString(xml[0]));
	    }
	    win32.releaseBstr(xml[0]);
	    return hr;
	}
	
	public int query(VssObjectType objectType, AtomicReference<VssEnumObject> enumOut) {
	    long[] handleOut = new long[1];
	    int hr = Query(handle, objectType.getCode(), handleOut);
	    if (W32Errors.SUCCEEDED(hr)) {
	    	// The enumerator takes the returned handle and releases it in close(), so the caller
	    	// must close it.
	    	enumOut.set(new VssEnumObject(strRes, objectPropertiesFactory, handleOut[0]));
	    }
	    return hr;
	}
	
    public int release() {
        // Frees the native object, but handle keeps its value afterwards, so any later call here
        // still passes the old pointer.
        return Release(handle);
    }
    
    /**
     * Native entry points: each takes the handle first and returns an HRESULT, GUIDs are 16-byte
     * arrays, and outputs are one-element arrays written in place.
     */
    private static native int AbortBackup(long handle);
    
    private static native int AddComponent(long handle,
    									   byte[] writerClassId,
    									   byte[] instanceId,
    									   int type,
    									   String logicalPath,
    									   String componentName);
    
    private static native int AddRestoreSubcomponent(long handle,
													 byte[] writerClassId,
													 int type,
													 String logicalPath,
													 String sourceComponentName,
													 String subComponentLogicalPath,
													 String subComponentName,
													 boolean repair);    
    
    private static native int AddToSnapshotSet(long handle,
    										   String volume,
    										   byte[] providerId,
    										   byte[] snapshotId);
    
    private static native int BackupComplete(long handle, long[] async);
    
    private static native int EnableWriterClasses(long handle, byte[] writerClassIds, int count);     
    
    private static native int DisableWriterClasses(long handle, byte[] writerClassIds, int count);    
    
    private static native int DisableWriterInstances(long handle, byte[] writerInstanceIds, int count);    
    
    private static native int DeleteSnapshots(long handle,
    					 					  byte[] sourceObjectId,
    					 					  int sourceObjectType,
    					 					  boolean forceDelete,
    					 					  int[] deletedSnapshots,
    					 					  byte[] nonDeletedSnapshotId);
    
    private static native int DoSnapshotSet(long handle, long[] async);
    
    private static native int FreeWriterMetadata(long handle);
        
    private static native int FreeWriterStatus(long handle);
    
    private static native int GatherWriterMetadata(long handle, long[] async);
    
    private static native int GatherWriterStatus(long handle, long[] async);
    
    /**
     * properties is the holder handle from getObjectHandle(), filled in place rather than returned
     * through an array.
     */
    private static native int GetSnapshotProperties(long handle, byte[] snapshotId, long properties);    
    
    private static native int GetWriterComponents(long handle, int index, long[] components);    
    
    private static native int GetWriterComponentsCount(long handle, int[] count);
    
    private static native int GetWriterMetadata(long handle, int index, byte[] writerInstanceId, long[] metadata);    
    
    private static native int GetWriterMetadataCount(long handle, int[] count);

    private static native int GetWriterStatus(long handle,
    										  int index,
    										  byte[] classId,
    										  byte[] instanceId,
    										  long[] writerName,
    										  int[] writerState,
    										  int[] writerError);    
    
    private static native int GetWriterStatusCount(long handle, int[] count);
    
    private static native int InitializeForBackup(long handle);
  
    /**
     * bstrXml is a BSTR pointer made by Win32Services, not a Java string.
     */
    private static native int InitializeForRestore(long handle, long bstrXml);
    
    private static native int IsVolumeSupported(long handle, 
    					  						byte[] providerId,
    					  						String volumeName,
    					  						boolean[] supported);
    
    private static native int PrepareForBackup(long handle, long[] async);
    
    private static native int PreRestore(long handle, long[] async);
    
    private static native int PostRestore(long handle, long[] async);    
    
    private static native int SaveAsXML(long handle, long[] xml);
    
    private static native int SetBackupState(long handle,
    										 boolean selectComponents,
    										 boolean backupBootableSystemState,
    										 int backupType,
    										 boolean partialFileSupport);
    
    private static native int SetBackupOptions(long handle,
    										   byte[] writerClassId,
    										   int type,
    										   String logicalPath,
    										   String componentName,
    										   String backupOptions);
    
    private static native int SetRestoreOptions(long handle,
    											byte[] writerClassId,
    											int type,
    											String logicalPath,
    											String componentName,
    											String restoreOptions);
    
    private static native int SetRestoreState(long handle, int type);
    
    private static native int SetFileRestoreStatus(long handle,
    							byte[] writerClassId,
    							int type,
    							String logicalPath,
    							String componentName,
    							int status);
    
    private static native int SetBackupSucceeded(long handle,
    											 byte[] writerClassId,
    											 byte[] instanceId,
    											 int type,
    										 	 String logicalPath,
    										 	 String componentName,
    										 	 boolean succeeded);

    private static native int SetContext(long handle, int context);
    
    private static native int SetSelectedForRestore(long handle,
    									   			byte[] writerClassId,
    									   			int code,
    									   			String logicalPath,
    									   			String componentName,
    									   			boolean selectedForRestore);
    
    private static native int StartSnapshotSet(long handle, byte[] snapshotSetId);
            
    private static native int Query(long handle, int objectType, long[] handleOut);

    private static native int Release(long handle);
}
