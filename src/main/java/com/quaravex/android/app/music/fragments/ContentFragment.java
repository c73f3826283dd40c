/*
 * Holds adapter data observers for a fragment whose adapter may not exist yet, and registers them
 * on that adapter once it does. addObserver queues an observer and takes it off the
 * pending-removal list. It then runs unregisterObservers followed by registerObservers against
 * whatever getAdapter returns. With no adapter, both do nothing and the queue is kept for a later
 * registerObservers call.
 */
package com.quaravex.android.app.music.fragments;

import androidx.recyclerview.widget.RecyclerView;

import app.format.pager.AdapterProvider;
import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ContentFragment extends AbstractFragment implements AdapterProvider
{
    /**
     * Observers to attach. They stay here after registering, so each registerObservers call tries
     * all of them again.
     */
    private Collection<RecyclerView.AdapterDataObserver> observersToAdd = new ArrayList<RecyclerView.AdapterDataObserver>();

    /**
     * Observers queued for detaching. addObserver takes an observer out of here so it is not
     * detached right after being queued.
     */
    private Collection<RecyclerView.AdapterDataObserver> observersToRemove = new ArrayList<RecyclerView.AdapterDataObserver>();

    public void addObserver(final RecyclerView.AdapterDataObserver observer)
    {
        if (observersToRemove.contains(observer))
        {
            observersToRemove.remove(observer);
        }

        if (!observersToAdd.contains(observer))
        {
            observersToAdd.add(observer);
        }

        unregisterObservers();
        registerObservers();
    }

    protected void registerObservers()
    {
        if (getAdapter() != null)
        {
            // Every queued observer is registered on each call. After addObserver(A) and then
            // addObserver(B), the second run tries A again, which lands in the catch, and then
            // adds B.
            for (RecyclerView.AdapterDataObserver observer : observersToAdd)
            {
                try
                {
                    getAdapter().registerAdapterDataObserver(observer);
                }
                catch(IllegalStateException e) // if we get here, we try to add the same observer multiple times
                {
                    AppLogger.warn("Ignoring Observer because it is already registered");
                }
            }
        }
    }

    protected void unregisterObservers()
    {
        if (getAdapter() != null)
        {
            for (RecyclerView.AdapterDataObserver observer : observersToRemove)
            {
                try
                {
                    // The adapter's observable throws IllegalStateException for an observer it
                    // does not hold, so detaching one twice is logged rather than failing.
                    getAdapter().unregisterAdapterDataObserver(observer);
                }
                catch(IllegalStateException e) // if we get here, we unregister the observer multiple times
                {
                    AppLogger.warn("Ignoring Observer because it is already unregistered");
                }
            }
        }
    }

    /**
     * The items shown, or null while none are held; subclasses that keep a list return it.
     */
    public List<?> getItems()
    {
        return null;
    }
}
