/*
 * Decides whether a file passes Windows trust verification and is signed by an expected signer,
 * using the native WinTrust wrapper. isTrusted allocates a native trust-data handle for the file,
 * runs the verification on it, reads the signer name only after a success result, and frees the
 * handle on every exit path that allocated one. Each failure is logged through a localized message
 * key and reported as false. Spring registers the bean only when WindowsCondition holds and
 * prefers it over other FileTrustVerifier beans.
 */
package com.talrotro.security.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.HexFormat;
import com.jalvelio.config.WindowsCondition;
import com.talrotro.security.FileTrustVerifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Provides mechanisms to check the trustworthiness of files, using Windows specific calls.
 */
@Primary
@Conditional(WindowsCondition.class)
@Component
class Win32FileTrustVerifier implements FileTrustVerifier
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32FileTrustVerifier.class);

    private final StringResource strRes;

    @Autowired
    public Win32FileTrustVerifier(final StringResource strRes)
    {
        this.strRes = strRes;
    }

    @Override
    public boolean isTrusted(final String fileName, final String trustedSignerName)
    {
        // Starts at zero, the native failure value, so the finally block frees only a handle that
        // was actually allocated.
        long trustData = 0L;
        try
        {
            trustData = WinTrust.NewWinTrustData(fileName);
            // A zero handle means the native structure could not be created, so the file is
            // neither verified nor freed.
            if (trustData == 0L)
            {
                LOGGER.error(strRes.format("file.trust.not.verified.0", fileName));
                return false;
            }

            final int result = WinTrust.WinVerifyTrust(trustData);
            // Only ERROR_SUCCESS with a matching signer returns true; every other code returns
            // false after its own log message.
            switch (result)
            {
            case 0x00000000: // ERROR_SUCCESS
                final String signer = WinTrust.GetSignerName(trustData);
                if (signer == null)
                {
                    LOGGER.error(strRes.format("file.signer.not.verified.0", fileName));
                    return false;
                }

                // Exact, case-sensitive comparison; a null trustedSignerName throws
                // NullPointerException here, but only after verification has succeeded.
                if (!trustedSignerName.equals(signer))
                {
                    LOGGER.error(strRes.format("file.0.signed.by.1.and.not.2", fileName, signer, trustedSignerName));
                    return false;
                }

                return true;

            case 0x800B0001: // TRUST_E_PROVIDER_UNKNOWN
            case 0x800B0003: // TRUST_E_SUBJECT_FORM_UNKNOWN
            case 0x800B0100: // TRUST_E_NOSIGNATURE
                LOGGER.error(strRes.format("file.not.signed.0", fileName));
                return false;

            case 0x800B0111: // TRUST_E_EXPLICIT_DISTRUST
                LOGGER.error(strRes.format("file.explicit.distrust.0", fileName));
                return false;

            case 0x800B0004: // TRUST_E_SUBJECT_NOT_TRUSTED
                LOGGER.error(strRes.format("file.not.trusted.0.subject", fileName));
                return false;

            case 0x80092026: // CRYPT_E_SECURITY_SETTINGS
                LOGGER.error(strRes.format("file.not.trusted.0.security.settings", fileName));
                return false;

            case 0x800B010B: // TRUST_E_FAIL
                LOGGER.error(strRes.format("file.trust.not.verified.0", fileName));
                return false;

            default:
                // Codes without their own branch are logged with the raw result in hexadecimal.
                LOGGER.error(strRes.format("file.not.trusted.0.1", fileName, HexFormat.toHexString(result)));
                return false;
            }
        }
        finally
        {
            // Runs after each return above, so an allocated structure is released even when the
            // result is false.
            if (trustData != 0L)
            {
                WinTrust.FreeWinTrustData(trustData);
            }
        }
    }
}
