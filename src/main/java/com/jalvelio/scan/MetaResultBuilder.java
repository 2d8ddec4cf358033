/*
 * Builds a MetaResult by calling a supplier for each key, putting successful values into an extra
 * map and turning caught exceptions into per-key results. Each add method returns a
 * KeyResultBuilder; chained catch calls may mark its exception as handled and increment the shared
 * failure count. endKey rethrows any unhandled exception or returns the outer builder for the next
 * key. build then captures the map and the count.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Helper class for building a {@link MetaResult}, adding data to the map and counting any failures.
 *
 * Provides a fluent method for building a meta result: each failing attribute can be handled,
 * while the successfully read attributes are kept.
 */
public class MetaResultBuilder {
	/**
	 * Replaced with whatever put returns, so the latest map is always the one held here.
	 */
	private ExtraMap map;
	private int failureCount;


	public static MetaResultBuilder create(ExtraMap initialMap) {
		return new MetaResultBuilder(initialMap);
	}

	public static MetaResultBuilder create() {
		return new MetaResultBuilder(ExtraMap.empty());
	}

	private MetaResultBuilder(ExtraMap map) {
		this.map = map;
	}

	public interface DataSupplier<T> {
		T get() throws IOException;
	}

	public interface OptionalDataSupplier<T> {
		Optional<T> get() throws IOException;
	}

	public KeyResultBuilder addBytes(String key, DataSupplier<byte[]> dataSupplier) {
		try {
			// A supplier exception skips the put, so the key stays absent and the exception is
			// handed to the returned KeyResultBuilder.
			byte[] data = dataSupplier.get();
			map = map.put(key, ExtraData.of(data));
			return new KeyResultBuilder();
		} catch (IOException ex) {
			return new KeyResultBuilder(ex);
		} catch (RuntimeException ex) {
			return new KeyResultBuilder(ex);
		}
	}

	public KeyResultBuilder addBytes(String key, OptionalDataSupplier<byte[]> dataSupplier) {
		try {
			Optional<byte[]> data = dataSupplier.get();
			// An empty Optional adds nothing yet still counts as success, unlike a thrown
			// exception.
			data.ifPresent(bytes -> map = map.put(key, ExtraData.of(bytes)));
			return new KeyResultBuilder();
		} catch (IOException ex) {
			return new KeyResultBuilder(ex);
		} catch (RuntimeException ex) {
			return new KeyResultBuilder(ex);
		}
	}


	public KeyResultBuilder addString(String key, DataSupplier<String> dataSupplier) {
		try {
			String data = dataSupplier.get();
			map = map.put(key, ExtraData.of(data));
			return new KeyResultBuilder();
		} catch (IOException ex) {
			return new KeyResultBuilder(ex);
		} catch (RuntimeException ex) {
			return new KeyResultBuilder(ex);
		}
	}

	public KeyResultBuilder addString(String key, OptionalDataSupplier<String> dataSupplier) {
		try {
			Optional<String> data = dataSupplier.get();
			data.ifPresent(bytes -> map = map.put(key, ExtraData.of(bytes)));
			return new KeyResultBuilder();
		} catch (IOException ex) {
			return new KeyResultBuilder(ex);
		} catch (RuntimeException ex) {
			return new KeyResultBuilder(ex);
		}
	}

	/**
	 * Inner class, so it updates the enclosing builder's failureCount; at most one of ex and rex
	 * is set.
	 */
	public class KeyResultBuilder {
		private final IOException ex;
		private final RuntimeException rex;
		/**
		 * Set by the first matching catch call, so later matching catches neither run their
		 * handler nor add to failureCount.
		 */
		private boolean handled;

		private KeyResultBuilder() {
			this.ex = null;
			this.rex = null;
		}

		private KeyResultBuilder(IOException ex) {
			this.ex = ex;
			this.rex = null;
		}

		private KeyResultBuilder(RuntimeException rex) {
			this.ex = null;
			this.rex = rex;
		}

		public <X extends IOException> KeyResultBuilder catchAndFail(Class<X> exClass, Consumer<X> handler) {
			// Example: the supplier throws an IOException subclass and
			// catchAndFail(IOException.class, h) raises failureCount by one and calls h; a second
			// matching catchAndFail afterwards does nothing.
			if (ex != null && !handled && exClass.isAssignableFrom(ex.getClass())) {
				failureCount++;
				//noinspection unchecked
				handler.accept((X) ex);
				handled = true;
			}
			return this;
		}

		public <X extends RuntimeException> KeyResultBuilder catchRuntimeAndFail(Class<X> exClass, Consumer<X> handler) {
			if (rex != null && !handled && exClass.isAssignableFrom(rex.getClass())) {
				failureCount++;
				//noinspection unchecked
				handler.accept((X) rex);
				handled = true;
			}
			return this;
		}

		/**
		 * Finishes each key; if no catch call matched, the stored exception is rethrown here and
		 * the rest of the chain is abandoned, while skipping endKey would silently drop it.
		 */
		public MetaResultBuilder endKey() throws IOException {
			if (ex != null && !handled) {
				throw ex;
			}
			if (rex != null && !handled) {
				throw rex;
			}
			return MetaResultBuilder.this;
		}
	}

	/**
	 * Captures the map and failure count as they stand when called.
	 */
	public MetaResult build() {
		return new MetaResult(map, failureCount);
	}
}
