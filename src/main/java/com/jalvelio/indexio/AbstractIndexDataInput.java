/*
 * Decodes index structures on top of AbstractDataInput: tree paths from string arrays, and extra
 * maps made of key ids and tagged values. Values are resolved through an ExtraMapCache and kept
 * only when the key filter accepts the key. A map that breaks with NegativeArraySizeException
 * partway is recovered by skipping to the end recorded in its size prefix, when that end still
 * lies ahead.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.AbstractDataInput;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractIndexDataInput extends AbstractDataInput implements IndexDataInput {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexDataInput.class);

    private final ExtraDataKeyFilter extraDataKeyFilter;
    private final StringResource stringResource;

    AbstractIndexDataInput(ExtraDataKeyFilter extraDataKeyFilter, StringResource stringResource) {
        this.extraDataKeyFilter = extraDataKeyFilter;
        this.stringResource = stringResource;
    }

    @Override
    public TreePath readTreePath(TreePathFactory treePathFactory) throws IOException {
        Preconditions.checkNotNull(treePathFactory, "treePathFactory");
        return treePathFactory.create(readStringArray());
    }

    /**
     * Tag byte picks the encoding: 0 is an inline byte array, 1 a reference with an unsigned
     * 16-bit index, 2 a reference with a 32-bit index, 3 an inline large byte array; any other tag
     * throws InvalidExtraMapValueTypeException.
     */
    private ExtraMapData.Value readExtraData() throws IOException {
        byte type = readInt8();
        switch (type) {
            case 0: {
                byte[] data = readByteArray();
                return new ExtraMapData.FullValue(data);
            }
            case 1: {
                int index = readUnsignedInt16();
                return new ExtraMapData.RefValue(index);
            }
            case 2: {
                int index = readInt32();
                return new ExtraMapData.RefValue(index);
            }
            case 3: {
                byte[] data = readLargeByteArray();
                return new ExtraMapData.FullValue(data);
            }
            default:
                throw new InvalidExtraMapValueTypeException(type);
        }
    }

    @Override
    public ExtraMap readExtraMap(ExtraMapCache cache) throws IOException {
        // Taken before the size field, so the recovery below measures consumption from the map's
        // very first byte.
        long position = this.position();
        int size = readInt32();
        short count = readInt16();
        List<ExtraMapData.Entry> entries = Lists.newArrayListWithExpectedSize(count);
        // Holds the id of the entry being read when the failure hits, so the placeholder below is
        // filed under that key.
        short keyId = 0;
        try {
            // Read all entries
            for (int i = 0; i < count; i++) {
                keyId = readInt16();
                ExtraMapData.Entry entry = new ExtraMapData.Entry(keyId, readExtraData());
                entries.add(entry);
            }
        } catch (NegativeArraySizeException ex) {
            // Corrupt map: skip the unread remainder and store an empty value for the last key
            long traversed = this.position() - position;
            // The size counts the bytes after its own 4-byte field. Example: size 100 and 40 bytes
            // consumed gives a skip of 104 - 40 = 64 to reach the map's end.
            int skip = (int) (size + 4 - traversed);
            // A negative skip means reading has already run past the map's end, so there is
            // nowhere to resume and the exception is rethrown.
            if (skip < 0) {
                LOGGER.error(stringResource.getString("index.corruption.detected.unrecoverable"), ex);
                throw ex;
            } else if (skip > 0) {
                LOGGER.warn(stringResource.getString("index.corruption.detected.skipping"), ex);
                this.skip(skip);
            }
            entries.add(new ExtraMapData.Entry(keyId, new ExtraMapData.FullValue(new byte[0])));
        }
            
        // Guava's builder throws on build if the same key is put twice.
        ImmutableMap.Builder<String, ExtraData> builder = ImmutableMap.builder();
        
        for (ExtraMapData.Entry entry: entries) {
            // Key ids are resolved through the cache; references are then looked up against the
            // same key cache, while inline values supply their bytes directly.
            ExtraMapCache.KeyCache keyCache = cache.get(entry.getId());
            if (extraDataKeyFilter.accept(keyCache.getKey())) {
                byte[] data = entry.getValue().lookup(keyCache);
                builder.put(keyCache.getKey(), ExtraData.of(data));
            }
        }
        
        return ExtraMap.of(builder.build());
    }
    
    @Override
    public void skipExtraMap() throws IOException {
        // Skips the size, but at least 2 bytes; example: a size of 0 still skips 2.
        int size = readInt32();
        skip(Math.max(2, size));
    }

}
