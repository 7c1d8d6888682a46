package com.batch.android.e;

import com.batch.android.Offer;

/**
 * A runnable that carries an offer. When {@link c_2} cannot run it, the offer is handed to the
 * tracker's {@link f} instead.
 */
public abstract class b implements Runnable
{
    /**
     * The offer this action carries
     */
    private Offer offer;
    
    public b(Offer offer)
    {
        super();
        
        this.offer = offer;
    }
    
    /**
     * @return the offer this action carries
     */
    public Offer a()
    {
        return offer;
    }
}
