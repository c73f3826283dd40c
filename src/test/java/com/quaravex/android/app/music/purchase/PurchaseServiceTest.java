/*
 * Checks that a failed reload of the remaining credits still ends the purchase for
 * PurchaseService's clients. A Messenger registered with addClient collects the service's messages
 * on the main looper. After onFailure is called with RemainingCreditsCallback's tag and the looper
 * runs, the first message received must carry what 5.
 */
package com.quaravex.android.app.music.purchase;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.network.callback.RemainingCreditsCallback;

import com.quaravex.android.app.music.services.PurchaseService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** PurchaseService's ending of a purchase when the credits reload after it fails. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseServiceTest {

    @Test
    public void aFailedCreditsReloadStillReportsThePurchaseResult() {
        PurchaseService service = Robolectric.buildService(PurchaseService.class).create().get();
        List<Message> received = new ArrayList<>();
        // Each message is copied with Message.obtain, because the looper recycles the original
        // once the handler returns.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> received.add(Message.obtain(msg))));
        service.addClient(client);

        service.onFailure(0, new Bundle(), RemainingCreditsCallback.TAG);
        // The service's replies are only delivered to the handler when the main looper runs, so
        // the list is empty until this call.
        ShadowLooper.idleMainLooper();
        assertEquals(5, received.get(0).what);
    }
}
