/*
 * Routes thread operations (sleeping, interruption, creation, yielding and naming) through one
 * shared singleton, and logs thread creation and renames at debug level. Both rename overloads
 * return the prior name, so a caller such as a scoped renamer can restore it afterwards.
 */
package com.jalvelio.common.thread;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps calls to thread methods.
 */
public class ThreadControl {

	public static final ThreadControl INSTANCE = new ThreadControl();

	private static final Logger LOGGER = LoggerFactory.getLogger(ThreadControl.class);
	
	private ThreadControl() {
	}

	public void sleep(long milliseconds) throws InterruptedException {
		Thread.sleep(milliseconds);
	}

	public Thread currentThread() {
		return Thread.currentThread();
	}

	/**
	 * Thread.interrupted clears the current thread's interrupt flag, whereas isInterrupted below
	 * only reads it.
	 */
	public boolean interrupted() {
		return Thread.interrupted();
	}

	public void interrupt() {
		interrupt(currentThread());
	}

	private void interrupt(Thread thread) {
		thread.interrupt();
	}

	/**
	 * The thread from newThread is not yet started, which setDaemon requires; the caller must
	 * still call start.
	 */
	public Thread newDaemonThread(Runnable runnable, String name) {
		final Thread thread = newThread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}
	
	public Thread newThread(Runnable runnable, String name) {
		final Thread thread = new Thread(runnable, name);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("New thread {} created and named '{}'",
					thread.getId(),
					name);	
		}
		
		return thread;
	}

	public void yieldThread() {
		Thread.yield();
	}
	
	public boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}

	public void name(final Thread thread, final String name)
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Thread {} name changed to '{}'",
					thread.getId(),
					name);	
		}
		thread.setName(name);
	}

	public String rename(final Thread thread, final String newName)
	{
		final String oldName = thread.getName();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Thread {} name changed from '{}' to '{}'",
					thread.getId(),
					oldName,
					newName);
		}

		thread.setName(newName);

		return oldName;
	}

	/**
	 * The modifier receives the current name and its result becomes the new name, e.g. n -> n +
	 * "-io" turns "main" into "main-io" and returns "main".
	 */
	public String rename(final Thread thread, final Function<String, String> modifier)
	{
		final String oldName = thread.getName();
		final String newName = modifier.apply(oldName);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Thread {} name changed from '{}' to '{}'",
					thread.getId(),
					oldName,
					newName);
		}

		thread.setName(newName);

		return oldName;
	}
}
