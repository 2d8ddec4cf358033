/*
 * Maps the integer writer-state codes 0 through 16 to enum constants and back, and turns each
 * state into text through a StringResource lookup. fromCode and getCode convert between the two
 * forms, while getWriterStateText picks one resource key per state.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;

public enum VssWriterState {
    VSS_WS_UNKNOWN(0),
    VSS_WS_STABLE(1),
    VSS_WS_WAITING_FOR_FREEZE(2),
    VSS_WS_WAITING_FOR_THAW(3),
    VSS_WS_WAITING_FOR_POST_SNAPSHOT(4),
    VSS_WS_WAITING_FOR_BACKUP_COMPLETE(5),
    VSS_WS_FAILED_AT_IDENTIFY(6),
    VSS_WS_FAILED_AT_PREPARE_BACKUP(7),
    VSS_WS_FAILED_AT_PREPARE_SNAPSHOT(8),
    VSS_WS_FAILED_AT_FREEZE(9),
    VSS_WS_FAILED_AT_THAW(10),
    VSS_WS_FAILED_AT_POST_SNAPSHOT(11),
    VSS_WS_FAILED_AT_BACKUP_COMPLETE(12),
    VSS_WS_FAILED_AT_PRE_RESTORE(13),
    VSS_WS_FAILED_AT_POST_RESTORE(14),
    VSS_WS_FAILED_AT_BACKUPSHUTDOWN(15),
    VSS_WS_COUNT(16),
    ;

    private int code;

    VssWriterState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches, so 9
     * yields VSS_WS_FAILED_AT_FREEZE; any code outside 0 to 16, such as -1 or 17, ends in an
     * IllegalStateException rather than null.
     */
    public static VssWriterState fromCode(int code) {
        for (VssWriterState s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new IllegalStateException("unknown writer state: " + code);
    }

    /**
     * Each state has its own fixed key, so the StringResource must hold every key listed here;
     * strRes is used for all states except VSS_WS_COUNT, which has no case.
     */
    public String getWriterStateText(StringResource strRes) {
        switch (this) {
            case VSS_WS_UNKNOWN:
                return strRes.getString("vss.writer.state.unknown");
            case VSS_WS_STABLE:
                return strRes.getString("vss.writer.state.stable");
            case VSS_WS_WAITING_FOR_FREEZE:
                return strRes.getString("vss.writer.state.waiting.for.freeze");
            case VSS_WS_WAITING_FOR_THAW:
                return strRes.getString("vss.writer.state.waiting.for.thaw");
            case VSS_WS_WAITING_FOR_POST_SNAPSHOT:
                return strRes.getString("vss.writer.state.waiting.for.post.snapshot");
            case VSS_WS_WAITING_FOR_BACKUP_COMPLETE:
                return strRes.getString("vss.writer.state.waiting.for.backup.complete");
            case VSS_WS_FAILED_AT_IDENTIFY:
                return strRes.getString("vss.writer.state.failed.at.identify");
            case VSS_WS_FAILED_AT_PREPARE_BACKUP:
                return strRes.getString("vss.writer.state.failed.at.prepare.backup");
            case VSS_WS_FAILED_AT_PREPARE_SNAPSHOT:
                return strRes.getString("vss.writer.state.failed.at.prepare.snapshot");
            case VSS_WS_FAILED_AT_FREEZE:
                return strRes.getString("vss.writer.state.failed.at.freeze");
            case VSS_WS_FAILED_AT_THAW:
                return strRes.getString("vss.writer.state.failed.at.thaw");
            case VSS_WS_FAILED_AT_POST_SNAPSHOT:
                return strRes.getString("vss.writer.state.failed.at.post.snapshot");
            case VSS_WS_FAILED_AT_BACKUP_COMPLETE:
                return strRes.getString("vss.writer.state.failed.at.backup.complete");
            case VSS_WS_FAILED_AT_PRE_RESTORE:
                return strRes.getString("vss.writer.state.failed.at.pre.restore");
            case VSS_WS_FAILED_AT_POST_RESTORE:
                return strRes.getString("vss.writer.state.failed.at.post.restore");
            case VSS_WS_FAILED_AT_BACKUPSHUTDOWN:
                return strRes.getString("vss.writer.state.failed.at.backup.shutdown");
        }
        // Reached only by VSS_WS_COUNT, the one constant without a case, so calling this on it
        // throws with code 16 in the message.
        throw new IllegalStateException("unknown writer state: " + code);
    }
}
