/*
 * Turns HRESULT-style status codes from VSS API calls into localized messages and Java exceptions.
 * reason maps a code to a message key looked up in the given StringResource. format combines the
 * function name, the code in hex and that reason through a MessageFormat pattern. resolveCOM and
 * resolveVSS build the message that way and then pick the exception type. The constants name the
 * VSS-specific codes the switches match on, while other codes appear as literals with their names
 * in trailing comments, and no state is kept anywhere.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.vsstypes.VssException;
import com.jalvelio.vsstypes.VssRetryException;
import com.sun.jna.platform.win32.COM.COMException;

import java.text.MessageFormat;

/**
 * Constants for VSS error codes and methods to resolve them to a proper
 * <code>RuntimeException</code>.
 *
 */
class VssErrors {

    /**
     * Hex literals above 0x7fffffff are negative ints in Java, so these compare directly with the
     * signed int status codes passed as hr. Being compile-time constants, they can also serve as
     * switch case labels.
     */
    static final int E_RPC_S_SERVER_UNAVAILABLE = 0x800706ba;

    static final int VSS_E_BAD_STATE = 0x80042301;
    static final int VSS_E_UNEXPECTED = 0x80042302;
    static final int VSS_E_SNAPSHOT_SET_IN_PROGRESS = 0x80042316;
    static final int VSS_E_INVALID_XML_DOCUMENT = 0x80042311;
    static final int VSS_E_NESTED_VOLUME_LIMIT = 0x8004232c;
    static final int VSS_E_OBJECT_NOT_FOUND = 0x80042308;
    static final int VSS_E_MAXIMUM_NUMBER_OF_VOLUMES_REACHED = 0x80042312;
    static final int VSS_E_MAXIMUM_NUMBER_OF_SNAPSHOTS_REACHED = 0x80042317;
    static final int VSS_E_PROVIDER_NOT_REGISTERED = 0x80042304;
    static final int VSS_E_PROVIDER_VETO = 0x80042306;
    static final int VSS_E_VOLUME_NOT_SUPPORTED = 0x8004230c;
    static final int VSS_E_VOLUME_NOT_SUPPORTED_BY_PROVIDER = 0x8004230e;
    static final int VSS_E_UNEXPECTED_PROVIDER_ERROR = 0x8004230f;
    static final int VSS_E_INSUFFICIENT_STORAGE = 0x8004231f;
    static final int VSS_E_FLUSH_WRITES_TIMEOUT = 0x80042313;
    static final int VSS_E_HOLD_WRITES_TIMEOUT = 0x80042314;
    static final int VSS_E_REBOOT_REQUIRED = 0x80042327;
    static final int VSS_E_TRANSACTION_FREEZE_TIMEOUT = 0x80042328;
    static final int VSS_E_TRANSACTION_THAW_TIMEOUT = 0x80042329;
    static final int VSS_E_WRITER_INFRASTRUCTURE = 0x80042318;
    static final int VSS_E_WRITERERROR_OUTOFRESOURCES = 0x800423f1;
    static final int VSS_E_WRITERERROR_INCONSISTENTSNAPSHOT = 0x800423f0;
    static final int VSS_E_WRITERERROR_TIMEOUT = 0x800423f2;
    static final int VSS_E_WRITERERROR_RETRYABLE = 0x800423f3;
    static final int VSS_E_WRITERERROR_NONRETRYABLE = 0x800423f4;
    static final int VSS_E_WRITER_NOT_RESPONDING = 0x80042319;
    static final int VSS_E_UNEXPECTED_WRITER_ERROR = 0x80042315;
    static final int VSS_E_WRITER_STATUS_NOT_AVAILABLE = 0x80042409;

    /**
     * The private constructor blocks instantiation; the class only holds constants and static
     * helpers.
     */
    private VssErrors() {
    }

    /**
     * Resolve VSS api call error to <code>RuntimeException</code>
     *
     * @param strRes strRes
     * @param function vss api function name
     * @param hr vss api call status
     * @return Exception
     */
    public static RuntimeException resolveCOM(StringResource strRes, String function, int hr) {
        // The message is built before the exception type is chosen, so both branches carry the
        // same text: function name, hex code and the looked-up reason.
        String message = format(strRes, function, reason(strRes, hr), hr);
        // Both branches throw, so the method never returns normally, and the declared return type
        // only lets callers write it after throw. Out-of-memory becomes an Error rather than a
        // COMException, so a catch block for RuntimeException will not see it.
        if (hr == 0x8007000e) // E_OUTOFMEMORY
            throw new OutOfMemoryError(message);
        else
            throw new COMException(message);
    }

    /**
     * Resolve VSS api call error to <code>VssException</code> or
     * one of it's derivatives.
     * <p>
     * <code>VssRetryException</code> is used with
     * <code>VSS_E_SNAPSHOT_SET_IN_PROGRESS</code>.
     *
     * @param strRes strRes
     * @param function vss api function name
     * @param hr vss api call status
     * @return Exception
     */
    public static VssException resolveVSS(StringResource strRes, String function, int hr) {
        String message = format(strRes, function, reason(strRes, hr), hr);
        switch (hr) {
            // Only this code yields VssRetryException. Every other code except out-of-memory
            // becomes a plain VssException.
            case VSS_E_SNAPSHOT_SET_IN_PROGRESS:
                return new VssRetryException(message);
            // Out-of-memory is thrown from here rather than returned, so it propagates even when
            // the caller writes throw resolveVSS(...).
            case 0x8007000e: // E_OUTOFMEMORY
                throw new OutOfMemoryError(message);
            default:
                return new VssException(message);
        }
    }

    /**
     * Message for error code from vss api
     *
     * @param strRes strRes
     * @param hr vss api call status
     * @return status message
     */
    public static String reason(StringResource strRes, int hr) {
        // Each case returns a message looked up by key in strRes, and codes without a case fall to
        // the unknown-error key. The method therefore yields a message for any int, success
        // included.
        switch (hr) {
            case 0x8007000e: // E_OUTOFMEMORY
                return strRes.getString("out.of.memory");
            case 0x80070057: // E_INVALIDARG
                return strRes.getString("invalid.argument");
            case VSS_E_BAD_STATE:
                return strRes.getString("bad.state");
            // Through fall-through, the generic E_UNEXPECTED and the VSS-specific VSS_E_UNEXPECTED
            // share one message.
            case 0x8000ffff: // E_UNEXPECTED
            case VSS_E_UNEXPECTED:
                return strRes.getString("unexpected");
            case VSS_E_SNAPSHOT_SET_IN_PROGRESS:
                return strRes.getString("snapshot.set.in.progress");
            case VSS_E_NESTED_VOLUME_LIMIT:
                return strRes.getString("nested.volume.limit");
            case VSS_E_OBJECT_NOT_FOUND:
                return strRes.getString("object.not.found");
            case 0x80010106: // RPC_E_CHANGED_MODE
                return strRes.getString("changed.mode");
            case 0x80070005: // E_ACCESSDENIED
                return strRes.getString("access.denied");
            // The bare code 1722 and the constant E_RPC_S_SERVER_UNAVAILABLE both map to the
            // server-unavailable message.
            case 1722: // RPC_S_SERVER_UNAVAILABLE
            case E_RPC_S_SERVER_UNAVAILABLE:
                return strRes.getString("server.unavailable");
            case VSS_E_INVALID_XML_DOCUMENT:
                return strRes.getString("invalid.xml.document");
            case VSS_E_MAXIMUM_NUMBER_OF_VOLUMES_REACHED:
                return strRes.getString("maximum.number.of.volumes.reached");
            case VSS_E_MAXIMUM_NUMBER_OF_SNAPSHOTS_REACHED:
                return strRes.getString("maximum.number.of.snapshots.reached");
            case VSS_E_PROVIDER_NOT_REGISTERED:
                return strRes.getString("provider.not.registered");
            case VSS_E_PROVIDER_VETO:
                return strRes.getString("provider.veto");
            case VSS_E_VOLUME_NOT_SUPPORTED:
                return strRes.getString("volume.not.supported");
            case VSS_E_VOLUME_NOT_SUPPORTED_BY_PROVIDER:
                return strRes.getString("volume.not.supported.by.provider");
            case VSS_E_UNEXPECTED_PROVIDER_ERROR:
                return strRes.getString("unexpected.provider.error");
            case VSS_E_WRITER_INFRASTRUCTURE:
                return strRes.getString("writer.infrastructure.failed");
            case VSS_E_WRITER_NOT_RESPONDING:
                return strRes.getString("writer.not.responding");
            case VSS_E_FLUSH_WRITES_TIMEOUT:
                return strRes.getString("flush.writes.timeout");
            case VSS_E_HOLD_WRITES_TIMEOUT:
                return strRes.getString("hold.writes.timeout");
            case VSS_E_UNEXPECTED_WRITER_ERROR:
                return strRes.getString("unexpected.writer.error");
            case VSS_E_INSUFFICIENT_STORAGE:
                return strRes.getString("insufficient.storage");
            case VSS_E_REBOOT_REQUIRED:
                return strRes.getString("reboot.required");
            case VSS_E_TRANSACTION_FREEZE_TIMEOUT:
                return strRes.getString("transaction.freeze.timeout");
            case VSS_E_TRANSACTION_THAW_TIMEOUT:
                return strRes.getString("transaction.thaw.timeout");
            case VSS_E_WRITERERROR_OUTOFRESOURCES:
                return strRes.getString("writer.out.of.resources");
            case VSS_E_WRITERERROR_INCONSISTENTSNAPSHOT:
                return strRes.getString("writer.inconsistent.snapshot");
            case VSS_E_WRITERERROR_TIMEOUT:
                return strRes.getString("writer.timeout");
            case VSS_E_WRITERERROR_RETRYABLE:
                return strRes.getString("writer.error.retryable");
            case VSS_E_WRITERERROR_NONRETRYABLE:
                return strRes.getString("writer.error.non.retryable");
            case VSS_E_WRITER_STATUS_NOT_AVAILABLE:
                return strRes.getString("writer.status.not.available");
            // Zero gets its own success message instead of falling to the unknown-code default.
            case 0:
                return strRes.getString("operation.completed.successfully");
            default:
                return strRes.getString("unknown.error.code");
        }
    }

    /**
     * Format message.
     * <p>
     * If <code>reason</code> is null, only the function name and the status code are formatted.
     *
     * @param strRes strRes
     * @param function vss api function name
     * @param reason status message
     * @param hr vss api call status
     * @return formatted status message
     */
    public static String format(StringResource strRes, String function, String reason, int hr) {
        // Integer.toHexString prints the int as unsigned, so VSS_E_BAD_STATE (0x80042301) appears
        // as 80042301 with no minus sign. The pattern key is chosen by whether a reason exists:
        // without one only the function ({0}) and hex code ({1}) are filled, and with one the
        // reason is passed as {2}.
        if (reason == null)
            return MessageFormat.format(strRes.getString("0.0x.1"), function, Integer.toHexString(hr));
        else
            return MessageFormat.format(strRes.getString("0.0x.1.2"), function, Integer.toHexString(hr), reason);
    }
}
