/*
 * Builds decoupled input and output streams from one settings object, creating a fresh enabled
 * check and a fresh wrapper on every call. The overloads without an InterruptCheck tie
 * interruption to the thread that calls getStream, then delegate to the overloads that take one.
 */
package com.jalvelio.common.stream;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;

public class DecoupledStreamProvider {
	private final DecoupledIOSettings settings;
	private final StringResource strRes;
	private final ThreadControl threadControl;
	
	public DecoupledStreamProvider(final DecoupledIOSettings settings, final StringResource strRes) {
		this(settings, strRes, ThreadControl.INSTANCE);
	}
	
	DecoupledStreamProvider(final DecoupledIOSettings settings, final StringResource strRes,
	final ThreadControl threadControl) {
		// Only strRes is checked here; settings and threadControl are stored as given.
		Preconditions.checkNotNull(strRes, "strRes");
		this.settings = settings;
		this.strRes = strRes;
		this.threadControl = threadControl;
	}
	
	/**
	 * The thread is captured when the check is created, so the check keeps reporting that thread's
	 * interrupt flag even if the stream is later used from another thread. isInterrupted does not
	 * clear the flag.
	 */
	private InterruptCheck createInterruptCheck() {
		final Thread t = threadControl.currentThread();
		return new InterruptCheck() {
			@Override
			public boolean isInterrupted() {
				return t.isInterrupted();
			}
		};
	}
	
	public InputStream getStream(final long size, final InputStream inputStream) {
		final InterruptCheck interruptCheck = createInterruptCheck();
		return getStream(size, interruptCheck, inputStream);
	}
	
	public InputStream getStream(final long size, final InterruptCheck interruptCheck, final InputStream inputStream){
		final DecoupledIOCheck decoupledCheck = new DecoupledIOCheckImpl(settings);
		final DecoupledInputStreamWrapper wrapper = new DecoupledInputStreamWrapper(decoupledCheck);
		wrapper.setInterruptCheck(interruptCheck);
		return wrapper.wrap(size, inputStream);
	}
	
	public OutputStream getStream(final long size, final OutputStream outputStream) {
		final InterruptCheck interruptCheck = createInterruptCheck();
		return getStream(size, interruptCheck, outputStream);
	}
	
	/**
	 * The output side also passes the string resource, which the input wrapper does not take.
	 */
	public OutputStream getStream(final long size, final InterruptCheck interruptCheck, final OutputStream outputStream){
		final DecoupledIOCheck decoupledCheck = new DecoupledIOCheckImpl(settings);
		final DecoupledOutputStreamWrapper wrapper = new DecoupledOutputStreamWrapper(decoupledCheck, strRes);
		wrapper.setInterruptCheck(interruptCheck);
		return wrapper.wrap(size, outputStream);
	}
}
