/*
 * Runs one chunk transform as an executor task and carries its input, output and caller-supplied
 * offset together, so whoever waits on the Future gets all three from one object. The output stays
 * null until call has run.
 */
package com.jalvelio.datapack.stream;

import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.datapack.transform.ChunkTransform;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.concurrent.Callable;

class ChunkTransformTask implements Callable<ChunkTransformTask> {
		private final DataBlock input;
		private final ChunkTransform transform;
		private final long bytesRead;
		private Iterator<DataBlock> output;

		public ChunkTransformTask(final DataBlock input, final ChunkTransform transform, final long bytesRead) {
			Preconditions.checkNotNull(input, "DataBlock may not be null");
			Preconditions.checkNotNull(transform, "transform may not be null");
			this.input = input;
			this.transform = transform;
			this.bytesRead = bytesRead;
		}

		public DataBlock getInput() {
			return input;
		}

		public Iterator<DataBlock> getOutput() {
			return output;
		}

		public long getBytesRead() {
			return bytesRead;
		}

		@Override
		public ChunkTransformTask call() throws Exception {
			this.output = transform.transform(input, null);
			// Returning this lets Future.get hand back the task with its output already filled in.
			return this;
		}
	}
