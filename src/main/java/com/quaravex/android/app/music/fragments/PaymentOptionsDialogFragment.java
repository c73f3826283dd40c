/*
 * Shows a track's artwork, title, artist and length above a list of payment options, in a plain
 * styled Dialog. newInstance stores the track and the options in the arguments Bundle under
 * "track" and "paymentOptions". onCreate reads them back into fields, and onCreateDialog binds
 * them to the inflated views and a PaymentOptionsAdapter. Cancelling the dialog informs the host
 * through declineAlbumDownload, but only when the host is an AbstractActivity.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.config.constants.AppConstants;
import app.music.adapters.PaymentOptionsAdapter;

import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

public class PaymentOptionsDialogFragment extends DialogFragment {

    private ImageView imageView;
    private CustomFontTextView titleView, artistView, lengthView;
    private ListView optionsList;

    private TrackViewModel track;
    private ArrayList<PaymentOptionViewModel> paymentOptions;

    /**
     * Use this factory rather than the constructor, because onCreate reads both keys from
     * getArguments(); a fragment without arguments would fail there on the null Bundle.
     */
    public static PaymentOptionsDialogFragment newInstance(TrackViewModel track,
                                                           ArrayList<PaymentOptionViewModel> paymentOptions) {
        PaymentOptionsDialogFragment paymentOptionsDialogFragment = new PaymentOptionsDialogFragment();

        Bundle data = new Bundle();
        data.putParcelable("track", track);
        data.putParcelableArrayList("paymentOptions", paymentOptions);

        paymentOptionsDialogFragment.setArguments(data);

        return paymentOptionsDialogFragment;
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // These keys must match those written in newInstance.
        track = data.getParcelable("track");
        paymentOptions = data.getParcelableArrayList("paymentOptions");
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootDialogView = LayoutInflater
                .from(getActivity()).inflate(R.layout.fragment_payment_options, null, false);

        imageView = (ImageView) rootDialogView.findViewById(R.id.image);
        titleView = (CustomFontTextView) rootDialogView.findViewById(R.id.title);
        artistView = (CustomFontTextView) rootDialogView.findViewById(R.id.artist);
        lengthView = (CustomFontTextView) rootDialogView.findViewById(R.id.length);
        optionsList = (ListView) rootDialogView.findViewById(R.id.list);
        // The ListView shows the layout's empty view when the adapter holds no rows, for example
        // when the options list is empty.
        optionsList.setEmptyView(rootDialogView.findViewById(android.R.id.empty));

        // The fixed query "?page=paymentOptions" is appended directly to whatever getImageUrl
        // returns.
        String imageUrl = String.format("%s%s", track.getImageUrl(), "?page=paymentOptions");

        // Glide loads the image only when the storage permission is granted; otherwise the
        // placeholder is set directly and no image request is made.
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                MmmsApplication.getInstance(), "android.permission.WRITE_EXTERNAL_STORAGE") ==
                PackageManager.PERMISSION_GRANTED) {
            // The dialog image height is used for both override dimensions, so Glide sizes the
            // image to a targetHeight by targetHeight square. The same placeholder covers both the
            // loading state and the error state.
            int targetHeight = (int) AppConstants.resources.getDimension(R.dimen.payment_options_dialog_image_height);
            DrawableTypeRequest<String> request = Glide.with(MmmsApplication.getInstance().getApplicationContext()).load(imageUrl);
            request.placeholder(AppConstants.UiResources.placeholderDrawable);
            request.error(AppConstants.UiResources.placeholderDrawable);
            request.override(targetHeight, targetHeight);
            request.into(imageView);
        } else {
            imageView.setImageDrawable(AppConstants.UiResources.placeholderDrawable);
        }
        titleView.setText(track.getTitle());
        artistView.setText(track.getArtistName());

        // A length of zero or below clears the text and sets the view to GONE, so it takes no
        // space in the layout.
        long length = track.getLength();
        if (length > 0) {
            lengthView.setText(TrackViewModel.toMinuteSecondDisplay(length));
            lengthView.setVisibility(View.VISIBLE);
        } else {
            lengthView.setText("");
            lengthView.setVisibility(View.GONE);
        }

        // The adapter receives the track and then all payment options, and the list renders its
        // rows from it.
        PaymentOptionsAdapter adapter = new PaymentOptionsAdapter(getActivity());

        adapter.setTrack(track);
        adapter.addAllCompat(paymentOptions);

        optionsList.setAdapter(adapter);

        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(rootDialogView);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Only AbstractActivity hosts are told about the cancel; any other host gets no further
     * action.
     */
    @Override public void onCancel(DialogInterface dialog) {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof AbstractActivity)) {
            return;
        }

        ((AbstractActivity) activity).declineAlbumDownload();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
