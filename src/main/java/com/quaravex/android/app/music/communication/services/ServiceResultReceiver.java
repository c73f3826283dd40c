package com.quaravex.android.app.music.communication.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.network.callback.ResultListener;

/**
 * Travels as the "RESULT_RECEIVER" extra to the app's intent services and hands their results to
 * a ResultListener on the given handler's thread. The services put their TAG under EXTRA_TAG.
 */
public class ServiceResultReceiver extends ResultReceiver {

    public static final String EXTRA_TAG = "tag";

    /**
     * Not final so setReceiver can swap it; while it is null, results are dropped.
     */
    private ResultListener receiver;

    /**
     * With a null handler, results arrive on whatever thread sends them.
     */
    public ServiceResultReceiver(Handler handler, ResultListener receiver) {
        super(handler);
        this.receiver = receiver;
    }

    public void setReceiver(ResultListener receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The result code carries the verdict (e.g. Activity.RESULT_OK), so every result goes
        // to onSuccess.
        if (receiver != null) {
            // A result without a bundle arrives with a null tag.
            String tag = (resultData != null) ? resultData.getString(EXTRA_TAG) : null;
            receiver.onSuccess(resultCode, resultData, tag);
        }
    }
}
