package com.batch.android.e;

/**
 * An action for {@link c_2} that reads the current state, run under its read lock.
 */
public interface e
{
    /**
     * @param state the current state; it cannot change until this method returns
     */
    void a(d state);
}
