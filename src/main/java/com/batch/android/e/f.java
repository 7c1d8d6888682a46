package com.batch.android.e;

import com.batch.android.Offer;

/**
 * Listener of {@link c_2}: receives the offers it dispatches, including those of actions that
 * could not run.
 */
public interface f
{
    void b(Offer offer);
}
