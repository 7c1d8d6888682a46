package com.batch.android.e;

/**
 * A state transition for {@link c_2}, run under its write lock.
 */
public interface a
{
    /**
     * @param current the state before the transition
     * @return the new state, or null to refuse the change and keep the current one
     */
    d a(d current);
}
