/*
 * Turns each progress increment into a running total before forwarding, so the wrapped callback
 * receives cumulative progress; totals pass through unchanged.
 */
package com.jalvelio.cloud;

class SummingProgressCallback implements ProgressCallback
{
    private final ProgressCallback callback;
    private long sum;
    
    SummingProgressCallback (ProgressCallback callback)
    {
        this.callback = callback;
    }
    
    @Override
    public void total(long total)
    {
        callback.total(total);
    }

	@Override
	public void progress(long progress)
	{
        sum += progress;
        callback.progress(sum);
	}
}
