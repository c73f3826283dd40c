/*
 * Shows the outcome of a purchase. The activity reads a track and a numeric flag from its intent
 * and hands them to an embedded fragment, which picks the message text and hides the second button
 * according to the flag. Before finishing, each button handler sends a numeric message through the
 * inherited sendMessage. The activity binds to the purchase service on every resume.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.log.AppLogger;
import app.util.connectivity.ConnectivityUtil;

import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

public class PostPurchaseActivity extends AbstractActivity {
    private int purchaseFlag;
    private TrackViewModel purchasedTrack;

    /**
     * Turns off the toolbar's up/home affordance; skipped when no action bar is present.
     */
    @SuppressLint("NewApi")
    private void disableHomeButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends message 8 before the default back handling. The continue-shopping and wallet
        // handlers send the same value, while download sends 7.
        sendMessage(8, null);
        super.onBackPressed();
    }

    /**
     * Has the single View-parameter signature that layout click handlers use.
     */
    public void onContinueShopping(View view) {
        sendMessage(8, null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a connection no layout is set and no fragment is added, so the screen stays
        // empty.
        if (ConnectivityUtil.isConnected(this)) {
            setContentView(R.layout.activity_post_purchase);
            this.purchasedTrack = getIntent().getParcelableExtra("article");
            // A missing flag defaults to 0, which the fragment logs as not implemented.
            this.purchaseFlag = getIntent().getIntExtra("flag", 0);
            // On recreation the fragment manager restores the existing fragment, so adding it only
            // when there is no saved state avoids a duplicate.
            if (savedInstanceState == null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.container, PostPurchaseFragment.newInstance(this.purchasedTrack, this.purchaseFlag));
                fragmentTransaction.commit();
            }
            showToolbar();
            disableHomeButton();
        }
    }

    public void onDownload(View view) {
        sendMessage(7, null);
        finish();
    }

    public void onGoToWallet(View view) {
        sendMessage(8, null);
        // Opens the wallet and then finishes, so going back from the wallet does not return here.
        Intent intent = new Intent(this, WalletActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds again on every resume; the binding logic is inherited.
        bindToService(PurchaseService.class);
    }

    @Override
    public String getAnalyticsName() {
        return "Purchase";
    }

    @Override
    public String getAnalyticsCategory() {
        return "Post Purchase";
    }

    public static class PostPurchaseFragment extends Fragment {
        private int purchaseFlag;
        private TrackViewModel track;

        /**
         * Stores the track and flag as arguments under the same keys as the activity's extras, so
         * they survive fragment recreation.
         */
        public static PostPurchaseFragment newInstance(TrackViewModel track, int paymentFlag) {
            PostPurchaseFragment postPurchaseFragment = new PostPurchaseFragment();
            Bundle args = new Bundle();
            args.putParcelable("article", track);
            args.putInt("flag", paymentFlag);
            postPurchaseFragment.setArguments(args);
            return postPurchaseFragment;
        }

        // Sets the message and the button visibility according to the purchase flag.
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            this.track = getArguments().getParcelable("article");
            this.purchaseFlag = getArguments().getInt("flag");
            TextView message = (CustomFontTextView) getView().findViewById(R.id.message);
            String messageText;
            switch (this.purchaseFlag) {
                // Flag 2 keeps the second button and picks the text by single type. The album or
                // track text overrides the default thank-you, which remains when the track is null
                // or of another type.
                case 2:
                    messageText = getActivity().getResources().getString(R.string.thank_you_for_your_purchase);
                    if (this.track != null && SingleType.ALBUM.equals(this.track.getSingleType())) {
                        messageText = getActivity().getResources().getString(R.string.already_bought_album);
                    } else if (this.track != null && SingleType.TRACK.equals(this.track.getSingleType())) {
                        messageText = getActivity().getResources().getString(R.string.already_bought_track);
                    }
                    message.setText(messageText);
                    return;
                case 3:
                    ((CustomFontButton) getView().findViewById(R.id.button2)).setVisibility(View.GONE);
                    return;
                case 4:
                    message.setText(getActivity().getResources().getString(R.string.album_has_purchased_tracks));
                    ((CustomFontButton) getView().findViewById(R.id.button2)).setVisibility(View.GONE);
                    return;
                default:
                    // Any other flag, for example the default 0, leaves the layout unchanged and
                    // logs a warning with the flag and this class name.
                    AppLogger.warnFormatted(R.string.postPurchaseActivity_paymentFlagNotImplemented, Integer.valueOf(this.purchaseFlag), PostPurchaseFragment.class.getSimpleName());
                    return;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_post_purchase, container, false);
        }
    }
}
