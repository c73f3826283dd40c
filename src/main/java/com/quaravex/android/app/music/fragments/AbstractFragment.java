package com.quaravex.android.app.music.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.callback.ResultListener;
import app.music.presenters.AuthService;
import app.music.presenters.ConfigService;
import app.music.presenters.MusicService;
import app.music.presenters.PageService;
import app.music.presenters.WalletPresenter;
import app.util.connectivity.ConnectivityUtil;
import app.log.AppLogger;

import com.quaravex.android.app.music.communication.services.ServiceResultReceiver;

import de.o2.android.app.music.R;

import java.lang.ref.WeakReference;

/**
 * Base fragment that creates the service instances and forwards broadcasts for the
 * "AbstractFragment" action to onBroadcastReceived.
 */
public abstract class AbstractFragment extends Fragment implements ResultListener {

    protected ServiceResultReceiver serviceResultReceiver;

    protected AuthService loginRequester;

    protected PageService dataRequester;

    protected MusicService musicService;

    protected WalletPresenter walletPresenter;

    /**
     * Position of the last item that was reached; -1 while none has been reached.
     * 
     * @see #computeLoadMoreIndex(RecyclerView, int, int, int, int, int)
     */
    protected int currentPosition = -1;

    /**
     * Item count boundary of the pages requested so far.
     */
    protected Integer pageBoundary;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AbstractFragment.this.onBroadcastReceived(context, intent);
        }
    };

    /**
     * Constructs a new {@link AbstractFragment}.
     */
    public AbstractFragment() {
        // This handler is not stored in any field. Its weak reference keeps it from holding the
        // fragment alive.
        new FragmentHandler(this, Looper.getMainLooper());
        pageBoundary = null;
    }

    @Override
    public void onDestroyView() {
        try {
            if (broadcastReceiver != null) {
                // Paired with the register in onActivityCreated, which runs again for a
                // recreated view.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            }
        } catch (IllegalArgumentException e) {
            AppLogger.warnThrowable(
                    "AbstractFragment.onDestroy: IllegalArgumentException occured.\n There is no nice checker for registered receiver.",
                    e);
        } catch (RuntimeException e) {
            AppLogger.errorThrowable("AbstractFragment.onDestroy", e);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (serviceResultReceiver != null) {
            // Clear listener of the service result receiver.
            serviceResultReceiver.setReceiver(null);
            serviceResultReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Checks if the last item is reached for the first time.
     * 
     * @param firstSectionIndexForCurrentItemAdapter The first section index.
     * @param position The clicked position.
     * @param itemCount The itemCount.
     * @return The item count if the last item is reached for the first time, else -1.
     */
    protected int resolvePosition(int firstSectionIndexForCurrentItemAdapter, int position,
            int itemCount) {
        // Returns itemCount only the first time the last item (itemCount - 1) is reached. For
        // example, with itemCount 20 and index 19, it returns 20 once, then -1 until another index
        // is recorded. An empty list, e.g. one cleared for a reload, has no last item.
        int currentItem = firstSectionIndexForCurrentItemAdapter + position;
        if (itemCount > 0 && currentItem == itemCount - 1 && currentPosition != currentItem) {
            currentPosition = currentItem;
        } else {
            itemCount = -1;
        }
        return itemCount;
    }

    @Override
    public void onFailure(int resultCode, Bundle resultData, String callback) {
        try {
            Toast.makeText(
                    getActivity(),
                    getString(resultData.getInt("mmmsErrorReason",
                            R.string.unknown_server_error)), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            AppLogger.warnThrowable("AbstractFragment.onFailure", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDataSources();

        // check network connectivity for current screen
        if (!(this instanceof WalletFragment)) {
        	checkConnectivity();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.quaravex.android.app.music.fragments.AbstractFragment");
        // Registered with the app's local broadcasts only, so no other app can send the action.
        // It is paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Checks the network connectivity.
     */
    @SuppressLint("InlinedApi")
    public boolean checkConnectivity() {
    	// Returns true when the fragment is not added, so callers treat the check as passed.
    	if (isAdded())
    	return ConnectivityUtil.checkConnectivity(getActivity(), this);
    	return true;
    }

    public abstract void onBroadcastReceived(Context context, Intent intent);

    /**
     * Inits the data sources.
     */
    protected void initDataSources() {    	
        this.loginRequester = new AuthService();
        this.dataRequester = new PageService();
        // The ConfigService instance is not kept.
        new ConfigService();
        this.musicService = new MusicService();
        this.walletPresenter = new WalletPresenter();
    }

    /**
     * Computes the index from which more items are loaded.
     * 
     * @param recyclerView The recycler view.
     * @param firstSectionIndexForCurrentItemAdapter The first section index.
     * @param position The clicked position.
     * @param itemCount The itemCount.
     * @param totalItemCount The total item count.
     * @param pageSize The page size.
     * @return The index to load more items from, else -1.
     */
    protected int computeLoadMoreIndex(RecyclerView recyclerView,
            int firstSectionIndexForCurrentItemAdapter, int position, int itemCount,
            int totalItemCount, int pageSize) {
        int clickedPostition;
        if (position == -1) {
            clickedPostition = -1;
        } else {
            clickedPostition = firstSectionIndexForCurrentItemAdapter + position;
        }

        // With resolveItemPosition as given, this is 0 for a valid position and -1 otherwise.
        int loadMoreIndex = resolveItemPosition(recyclerView, clickedPostition);
        // Pages advance only when the last item is clicked. For example, with pageSize 20 and
        // totalItemCount 50, the boundary goes null→20→40, giving load indexes 20 then 40. Once
        // the total no longer exceeds the boundary, the result is -1.
        if (clickedPostition == itemCount - 1) { // when being at the bottom
            if (pageBoundary == null) {
                pageBoundary = pageSize;
            } else if (totalItemCount > pageBoundary) {
                pageBoundary += pageSize;
            }
            // While no item has been reached, currentPosition is -1, so this checks that the
            // position resolved to an item.
            if (currentPosition != loadMoreIndex && totalItemCount > pageBoundary) { // not throw
                loadMoreIndex = pageBoundary;
            } else {
                loadMoreIndex = -1;
            }
        } else {
            loadMoreIndex = -1;
        }

        return loadMoreIndex;
    }

    /**
     * Returns 0 for a valid position and -1 otherwise.
     */
    protected int resolveItemPosition(RecyclerView recyclerView, int clickedPostition) {
        return clickedPostition != -1 ? 0 : -1;
    }

    protected abstract void onMessage(Object m);

    /**
     * Handler to receive messages from background task.
     */
    private static class FragmentHandler extends Handler {

        /**
         * Weak reference, so queued messages cannot keep a destroyed fragment alive.
         */
        private final WeakReference<AbstractFragment> fragmentWeakReference;

        /**
         * Constructs a new {@link FragmentHandler} for the given fragment.
         * 
         * @param fragment The fragment.
         * @param looper The looper.
         */
        public FragmentHandler(AbstractFragment fragment, Looper looper) {
            super(looper);
            fragmentWeakReference = new WeakReference<AbstractFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped once the fragment has been garbage collected.
            if (fragmentWeakReference != null && fragmentWeakReference.get() != null) {

                fragmentWeakReference.get().onMessage(msg.obj);

            }
        }

    }

}
