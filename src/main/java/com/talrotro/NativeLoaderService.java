/*
 * Spring component that hands out a LibraryLoader for the current OS through
 * NativeUtils.createLibraryLoader, which falls back to the macOS loader.
 */
package com.talrotro;

import com.jalvelio.common.NativeUtils;

import org.springframework.stereotype.Component;

@Component
public class NativeLoaderService {

    public NativeUtils.LibraryLoader create(String libraryBaseName) {
        return NativeUtils.createLibraryLoader(libraryBaseName);
    }
}
