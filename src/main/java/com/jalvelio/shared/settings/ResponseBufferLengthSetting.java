package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Defines the length of the buffer data stream between client and a central server.
 */
@Component
public class ResponseBufferLengthSetting extends IntegerSetting {

    public static final String KEY = "response.buffer.length";
    /**
     * 1024 * 1024 * 4 = 4194304 bytes.
     */
    public static final int DEFAULT = 1024 * 1024 * 4; // 4MB

    public ResponseBufferLengthSetting() {
        super(KEY, DEFAULT);
    }

}
