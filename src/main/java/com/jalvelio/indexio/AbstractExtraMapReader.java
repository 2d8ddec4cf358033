/*
 * Reads the table of extra-map keys: a 16-bit count, then for each key its string and a
 * de-duplication flag.
 */
package com.jalvelio.indexio;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

abstract class AbstractExtraMapReader implements ExtraMapReader {

    @Override
    public ImmutableList<ExtraKeyInfo> readExtraMapKeys(IndexDataInput input) throws IOException {
         ImmutableList.Builder<ExtraKeyInfo> builder = ImmutableList.builder();
        
        // TODO: check for RuntimeException while reading => translate into IOException
        
        int count = input.readInt16();
        // A negative count leaves the loop unrun and yields an empty list.
        for (int i = 0; i < count; i++) {
            String key = input.readString();
            boolean deDuplicated = input.readBoolean();
            builder.add(new ExtraKeyInfo(key, deDuplicated));
        }

        return builder.build();
    }
    
}
