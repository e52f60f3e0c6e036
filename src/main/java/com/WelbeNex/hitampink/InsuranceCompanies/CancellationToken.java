/*
 * The flag never resets once set, and volatile makes the write visible to the worker thread
 * without locking.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** A cancel flag set on one thread and read by the worker on another. */
public class CancellationToken implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
