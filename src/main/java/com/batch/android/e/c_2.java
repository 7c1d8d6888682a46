package com.batch.android.e;

import android.app.Activity;
import android.content.Context;

import com.batch.android.Offer;
import com.batch.android.a.q;
import com.batch.android.a.r;

import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds one readiness state behind a read/write lock. Transitions take the write lock; actions
 * take the read lock, so several actions can run together but never while the state is changing.
 */
public class c_2
{
    /**
     * Current state of the tracker
     */
    private d state = d.OFF;
    
    /**
     * Lock for making state operations synchronized
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * An action holding this read lock must not call a transition on the same thread. A
     * ReentrantReadWriteLock cannot upgrade a read lock to its write lock, so that call would
     * block forever.
     */
    private ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    
    /**
     * Listener to whom offer dispatch is delegated
     */
    private f listener;
    
    /**
     * Time when the state became ready
     */
    private Date readyDate;
    
    /**
     * Context of this module
     */
    private Context context;
    
    /**
     * Activity of this module
     */
    private Activity activity;
    
    /**
     * Constructor
     */
    public c_2(f listener)
    {
        super();
        
        if (listener == null)
        {
            // Rejected here so that a(Offer) can call the listener later without a null check.
            throw new NullPointerException("listener==null");
        }
        this.listener = listener;
    }
    
    /**
     * Update the current readiness state, return false if the update wasn't made
     */
    public boolean a(a transition)
    {
        writeLock.lock();
        try
        {
            // A transition returning null refuses the change: the state stays as it was and false
            // is returned.
            d newState = transition.a(state);
            if (newState == null)
            {
                return false;
            }
            
            state = newState;
            
            return true;
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
    public boolean a(d expectedState, a transition)
    {
        writeLock.lock();
        try
        {
            // The check and the update run under the same write lock, so no other thread can
            // change the state between them.
            if (state != expectedState)
            {
                return false;
            }
            
            d newState = transition.a(state);
            if (newState == null)
            {
                return false;
            }
            
            state = newState;
            
            return true;
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
    /**
     * Run an action using the current readiness state
     */
    public void a(e action)
    {
        readLock.lock();
        try
        {
            // The action runs while the read lock is held, so the state it receives cannot change
            // until it returns.
            action.a(state);
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    public boolean a(d expectedState, e action)
    {
        readLock.lock();
        try
        {
            if (state != expectedState)
            {
                return false;
            }
            
            action.a(state);
            
            return true;
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    /**
     * Run an action when the tracker is in the READY state
     * 
     * @return True if the runnable was run, false if not
     */
    public boolean a(final Runnable runnable)
    {
        return a(d.READY, runnable);
    }
    
    public boolean a(d expectedState, final Runnable runnable)
    {
        readLock.lock();
        try
        {
            if (state != expectedState)
            {
                return false;
            }
            
            // Runs on the calling thread while the read lock is held; no transition can complete
            // until the runnable returns.
            runnable.run();
            
            return true;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Run the given action on the UI-Thread when the tracker is ready. If the action carries an offer ({@link b})
     * and cannot be run, or throws {@link r}, the offer is handed to the {@link f} to be saved for later.
     * 
     * @return True if the action was posted to the UI-Thread, false if not
     */
    public boolean b(final Runnable action)
    {
        // The outer runnable only posts the inner one, and only if the state is READY at this
        // moment. The state can change before the UI thread runs the inner runnable.
        boolean runnableDispatched = a(new Runnable()
        {
            @Override
            public void run()
            {
                // Needs an Activity set through a(Activity) beforehand.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        readLock.lock();
                        
                        try
                        {
                            // Checked again on the UI thread because the state may have left READY
                            // after posting.
                            if (state == d.READY)
                            {
                                try
                                {
                                    action.run();
                                }
                                catch (r e)
                                {
                                    // Only b actions carry an offer, so only they can hand an
                                    // offer to the listener.
                                    if (action instanceof b)
                                    {
                                        q.c("runOnUIThread failed : Try to dispatch Offer but no listener found, saving for later");
                                        
                                        Offer offerToDispatch = ((b) action).a();
                                        q.c("runOnUIThread failed : NoAutomaticRedeemListener, saving for later");
                                        c_2.this.a(offerToDispatch);
                                    }
                                    else
                                    {
                                        q.b("runOnUIThread : NoAutomaticRedeemListenerException without OfferRunnable, should never happend");
                                    }
                                }
                            }
                            else
                            {
                                // Not READY by the time the UI thread ran it: an offer-carrying
                                // action hands its offer to the listener. Any other action is
                                // dropped.
                                if (action instanceof b)
                                {
                                    Offer offer = ((b) action).a();
                                    q.c("runOnUIThread failed with offer, saving for later");
                                    c_2.this.a(offer);
                                }
                            }
                        }
                        finally
                        {
                            readLock.unlock();
                        }
                    }
                });
            }
        });

        // Never posted because the state was not READY: the offer goes to the listener right away
        // on the calling thread.
        if (!runnableDispatched && action instanceof b)
        {
            Offer offer = ((b) action).a();
            q.c("runOnUIThread failed with offer, saving for later");
            a(offer);
        }
        
        return runnableDispatched;
    }
    
    /**
     * Returns the time when the tracker became READY, then clears it. Will return null if unavailable
     */
    public Long a()
    {
        try
        {
            // The finally block clears the time after the value is read, so a second call returns
            // null until b() records a new one.
            return (readyDate != null) ? Long.valueOf(readyDate.getTime()) : null;
        }
        finally
        {
            readyDate = null;
        }
    }
    
    /**
     * Records the current time as the ready time if the state is READY
     */
    public void b()
    {
        // Only READY records a time; in any other state the earlier value is kept.
        if (state == d.READY)
        {
            readyDate = new Date();
        }
    }
    
    /**
     * Set the currently running {@link Activity} for UI proper operations
     * 
     * @param newActivity
     */
    public void a(Activity newActivity)
    {
        activity = newActivity;
    }
    
    /**
     * Returns the currently running {@link Activity} for UI proper operations
     * 
     * @return {@link Activity}
     */
    public Activity c()
    {
        return activity;
    }
    
    /**
     * Sets the {@link Context} that will be used for UI operations (from SDK initialization).
     * 
     * @param newContext
     */
    public void a(Context newContext)
    {
        if (newContext != null)
        {
            // Keeps the application context rather than the given one, so no Activity is held
            // here.
            context = newContext.getApplicationContext();
        }
        else
        {
            context = newContext;
        }
    }
    
    /**
     * get the Context that will be used for UI operations (from SDK initialization).
     */
    public Context d()
    {
        return context;
    }
    
    /**
     * Dispatch the given offer to the listener
     * 
     * @param offer
     *            Offer to dispatch
     */
    public void a(Offer offer)
    {
        listener.b(offer);
    }
}
