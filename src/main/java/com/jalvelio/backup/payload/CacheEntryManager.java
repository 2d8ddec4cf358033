/*
 * Reads a previous cache in order and copies or references its entries in a new cache. find moves
 * the reader forward to the requested item id and keeps one read-ahead entry when it overshoots,
 * so requests are expected in increasing id order; an id below an entry already read gives null.
 * copy rewrites a found entry's footprints under the current item id. writeRefrenceEntry writes an
 * MD5 entry that points to an existing cache position.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.patching.Patch;
import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheEntryWriter;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.OptionalLong;

class CacheEntryManager {
	private final CacheWriter cacheWriter;
	private final CacheReader cacheReader;

	/**
	 * One entry read past the last requested id, held until a request reaches its id.
	 */
	private CacheEntryReader storedCacheEntry;

	CacheEntryManager(@Nullable CacheReader cacheReader, CacheWriter cacheWriter) {
		this.cacheReader = cacheReader;
		this.cacheWriter = cacheWriter;
	}

	public CacheEntryReader find(Thumbprint thumbprint, int itemId) {
		// Without a previous cache there is nothing to find.
		if (cacheReader == null) {
			return null;
		}

		CacheEntryReader cacheEntryReader;
		switch (thumbprint.getHash().getType()) {
			// Entries without a real hash have no cache data, so nothing is read from the cache
			// for them.
			case NONE:
			case EMBEDDED:
				return null;
			case COMPOUND:
			case MD5:
			case SHA256:
				if (storedCacheEntry != null) {
					int storedItemId = storedCacheEntry.getItemId();
					// Example: with 12 stored, a request for 10 returns null and keeps 12, a
					// request for 12 returns it and clears it, and a request for 15 drops it and
					// reads on.
					if (storedItemId > itemId) {
						return null;
					} else if (storedItemId == itemId) {
						CacheEntryReader consume = storedCacheEntry;
						storedCacheEntry = null;
						return consume;
					}
					storedCacheEntry = null;
				}

				//Cache item ids increase monotonically, so skip the entries before the requested id
				do {
					cacheEntryReader = cacheReader.readEntry();
					// End of the cache: no entry exists for this id or for any later one.
					if (cacheEntryReader == null) {
						return null;
					}
				} while (cacheEntryReader.getItemId() < itemId);
				// Example: a request for 5 while the reader yields 3 then 8 skips 3, stores 8 and
				// returns null.
				if (cacheEntryReader.getItemId() > itemId) {
					//We fetched the next item. Store for later
					storedCacheEntry = cacheEntryReader;
					return null;
				}
				storedCacheEntry = null;
				return cacheEntryReader;
			default: throw new IllegalStateException("Hash type unknown: " + thumbprint.getHash().getType());
		}
	}

	public OptionalLong copy(Thumbprint thumbprint, int previousItemId, int currentItemId) throws IOException {
		// copy needs a writer, although the constructor accepts any value; the reader alone may be
		// null.
		Preconditions.checkNotNull(cacheWriter, "cacheWriter");
		CacheEntryReader cacheEntryReader = find(thumbprint, previousItemId);
		if (cacheEntryReader == null) {
			return OptionalLong.empty();
		}
		// find returns only entries whose id equals the requested one, so this check holds for
		// every found entry.
		Preconditions.checkState(previousItemId == cacheEntryReader.getItemId(), "Index and cache ids don't match: " + previousItemId + " != "
			+ cacheEntryReader.getItemId());

		// Each footprint is read into this 16-byte buffer, the length of an MD5 digest, and
		// written as an MD5 hash value.
		byte[] hashData = new byte[16];
		try (CacheEntryWriter cacheEntryWriter = cacheWriter.createEntryWriter(currentItemId, cacheEntryReader.getHashType(), cacheEntryReader.getBlockSize())) {
			// Copies footprints until readFootprint returns null.
			while (cacheEntryReader.readFootprint(hashData) != null) {
				cacheEntryWriter.writeFootprint(Hash.md5(hashData));
			}
			// The position is read after the last footprint and before the writer closes.
			return OptionalLong.of(cacheEntryWriter.getPosition());
		}
	}

	public void writeRefrenceEntry(int currentItemId, long cacheReferencePosition) throws IOException {
		// Fixed MD5 type and 32 KB block size; the entry holds only the reference to
		// cacheReferencePosition.
		try (CacheEntryWriter cacheEntryWriter = cacheWriter.createEntryWriter(currentItemId, HashType.MD5, Patch._32KB)) {
			cacheEntryWriter.seek(cacheEntryWriter.getPosition());
			cacheEntryWriter.writeReference(cacheReferencePosition);
		}
	}
}
