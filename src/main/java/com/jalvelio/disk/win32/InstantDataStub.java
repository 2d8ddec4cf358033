/*
 * Presents an InstantData stub file as a Stub, combining the decoded reparse information with the
 * size and last-modified time seen on disk. The thumbprint and account come from the original
 * section, and the attributes to back up come from the state section.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.Stub;
import com.jalvelio.scan.StubModifiedException;

import java.util.UUID;

class InstantDataStub implements Stub {

    private final StringResource strRes;
    private final InstantDataStubInfo info;
    private final long size;
    private final long lastModified;

    InstantDataStub(StringResource strRes, InstantDataStubInfo info, long size, long lastModified) {
        this.strRes = strRes;
        this.info = info;
        this.size = size;
        this.lastModified = lastModified;
    }

    public Thumbprint getThumbprint() {
        return info.getOriginalSection().getThumbprint();
    }

    public ExtraMap prepareForBackup(ExtraMap extraMap) {
        ExtraData fileBasicInfo = extraMap.get("WIN32_FILE_BASIC_INFO");
        if (fileBasicInfo == null)
            return extraMap;
        BasicFileAttributeData attributeData = new BasicFileAttributeData(fileBasicInfo.getData());
        int fileAttributes = info.getStateSection().getFileAttributes();
        // The basic-info entry is rewritten with the state section's attributes only when they
        // differ; otherwise the map is returned unchanged, as it is when the entry is absent.
        if (attributeData.getFileAttributes() != fileAttributes)
            return extraMap.put("WIN32_FILE_BASIC_INFO", attributeData.edit().attributes(fileAttributes).toExtraData());
        return extraMap;
    }

    public void verifyAccount(UUID accountId) throws InstantDataStubAccountMismatchException {
        InstantDataStubInfo.OriginalSection section = info.getOriginalSection();
        if (!section.getAccountId().equals(accountId))
            throw new InstantDataStubAccountMismatchException(strRes);
    }

    public void verifyNotModified() throws StubModifiedException {
        InstantDataStubInfo.OriginalSection section = info.getOriginalSection();
        // The stub counts as modified when either the original data length or the original
        // last-modified time differs from the values the file shows now.
        if (section.getThumbprint().getSize() != size || section.getLastModified() != lastModified)
            throw new InstantDataStubModifiedException(strRes);
    }
}
