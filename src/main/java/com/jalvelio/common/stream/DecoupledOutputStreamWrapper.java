/*
 * Chooses how an OutputStream is wrapped for a given size. When the enabled check accepts the
 * size, it returns a decoupled stream that carries the base class's interrupt check, progress
 * callback and thread name, plus the string resource. Otherwise it returns a plain or buffered
 * stream.
 */
package com.jalvelio.common.stream;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class DecoupledOutputStreamWrapper extends AbstractDecoupledIOWrapper implements OutputStreamWrapper{
	
	private final StringResource strRes;
	
	public DecoupledOutputStreamWrapper(DecoupledIOSettings settings, @Nonnull StringResource strRes){
		super(new DecoupledIOCheckImpl(settings));
		Preconditions.checkNotNull(strRes, "strRes");
		this.strRes = strRes;
	}

	public DecoupledOutputStreamWrapper(DecoupledIOCheck enabledCheck, @Nonnull StringResource strRes) {
		super(enabledCheck);
		Preconditions.checkNotNull(strRes, "strRes");
		this.strRes = strRes;
	}

	/**
	 * The stream comes back unchanged only when the check rejects the size and also asks for no
	 * buffer.
	 */
	public OutputStream wrap(final long size, final OutputStream outputStream) {
		final DecoupledIOCheck check = getEnabledCheck();
		if (!check.evaluate(size)) {
			return check.useBuffer() ? new BufferedOutputStream(outputStream) : outputStream;
		}
		return new DecoupledOutputStream(outputStream, getInterruptCheck(), getProgressCallback(), getThreadName(), strRes);
	}
}
