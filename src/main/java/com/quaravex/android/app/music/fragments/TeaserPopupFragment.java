/*
 * Dialog that shows one teaser with an image and an optional caption, records analytics, and on a
 * tap opens the screen that matches the teaser's content type. newInstance attaches an empty
 * argument bundle, and bind and setReleaseId fill it along with their fields, so onCreate can
 * rebind a recreated dialog. onAttach requires the host to implement PopupListener, which is told
 * of every dismissal by the cancel button, the action button or the image. Each of those taps
 * stores the release id as the last shown popup, and the navigation path adds campaign extras
 * through buildCampaignIntent.
 */
package com.quaravex.android.app.music.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.common.ConditionChecker;
import app.log.AppLogger;
import app.tracking.AnalyticsTracker;
import app.util.text.TextUtil;

import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.activities.CategoryDetailsActivity;
import com.quaravex.android.app.music.activities.SearchResultsActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.TeaserContentType;
import com.quaravex.android.app.music.models.view.TeaserPopupItemViewModel;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.ResizableImageView;

import de.o2.android.app.music.R;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

public class TeaserPopupFragment extends DialogFragment
{
    /**
     * Host callback, called after the dialog is dismissed by the cancel button, the action button
     * or the image.
     */
    public interface PopupListener {
        void onPopupDismissed();
    }

    private PopupListener listener;
    private String caption;
    private String thumbnailUrl;
    private TeaserContentType contentType;
    private String genreId;
    private long mapiId;
    private long categoryId;
    private String url;
    /**
     * Saved to preferences under "lastPopupTeaserReleaseId" when the user taps; 0 unless
     * setReleaseId was called.
     */
    private long releaseId;
    private String campaignId;
    private String defaultCampaignId;

    /**
     * Only carries extras; it is never started but is copied into each target through putExtras. A
     * non-empty campaign id wins, the default campaign id is used only when the campaign id is
     * null or empty, and "campaignType" is always set. Example: campaignId "" and
     * defaultCampaignId "X" give defaultCampaignId "X" plus campaignType.
     */
    private Intent buildCampaignIntent() {
        Intent campaignIntent = new Intent();
        if (this.campaignId != null && this.campaignId.length() > 0) {
            campaignIntent.putExtra("campaignId",this.campaignId);
        } else {
            if (this.defaultCampaignId != null && this.defaultCampaignId.length() > 0) {
                campaignIntent.putExtra("defaultCampaignId", this.defaultCampaignId);
            }
        }
        campaignIntent.putExtra("campaignType", "teaserPopUpIntent");
        return campaignIntent;
    }

    private View.OnClickListener createClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Dismissing, notifying the host and saving the release id come before the
                // contentType check, so a teaser without a type still counts as handled.
                getDialog().dismiss();
                listener.onPopupDismissed();
                saveLastPopupReleaseId(releaseId);
                String errorMessage = getString(R.string.singleTileAdapter_teaserContentTypeNull);
                boolean mayContinue = contentType != null;
                // ConditionChecker receives the failure message; the early return below keeps a
                // null type out of the switch, where it would throw a NullPointerException.
                ConditionChecker.checkCondition(mayContinue, errorMessage);

                if(!mayContinue)
                {
                  return;
                }

                // This is not an Activity context, so each intent below sets
                // FLAG_ACTIVITY_NEW_TASK, which the platform requires when starting an activity
                // from such a context.
                Context context = getActivity().getBaseContext();
                switch(contentType)
                {
                // A TRACK teaser opens through the audio-book chapter intent with mapiId; ALBUM
                // and AUDIO_BOOK differ only in the boolean flag.
                case TRACK:
                    Intent trackIntent = AlbumDetailsActivity.createAudioBookChapterIntent(context, mapiId, false);
                    trackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    trackIntent.putExtras(buildCampaignIntent());
                    context.startActivity(trackIntent);
                    break;
                case ALBUM:
                    Intent albumIntent = AlbumDetailsActivity.createAlbumIntent(context, mapiId, false);
                    albumIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    albumIntent.putExtras(buildCampaignIntent());
                    context.startActivity(albumIntent);
                    break;
                case AUDIO_BOOK:
                    Intent audioBookIntent = AlbumDetailsActivity.createAlbumIntent(context, mapiId, true);
                    audioBookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    audioBookIntent.putExtras(buildCampaignIntent());
                    context.startActivity(audioBookIntent);
                    break;
                case ARTIST:
                    Intent artistIntent = ArtistDetailsActivity.createIntentWithTitle(context, mapiId, "Teaser popup");
                    artistIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    artistIntent.putExtras(buildCampaignIntent());
                    context.startActivity(artistIntent);
                    break;
                // Genre and category teasers use genreId and categoryId instead of mapiId.
                case GENRE:
                    Intent genreIntent = SearchResultsActivity.newIntent(context, genreId, "Teaser popup");
                    genreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    genreIntent.putExtras(buildCampaignIntent());
                    context.startActivity(genreIntent);
                    break;
                case CATEGORY:
                    Intent categoryIntent = CategoryDetailsActivity.createIntentWithTitle(context, categoryId, "Teaser popup");
                    categoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    categoryIntent.putExtras(buildCampaignIntent());
                    context.startActivity(categoryIntent);
                    break;
                // Only the campaign id is added here, not the buildCampaignIntent extras; if no
                // app can open the URL the error is logged and the dialog stays dismissed.
                case URL:
                    try
                    {
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if(campaignId != null && campaignId.length() > 0) {
                            urlIntent.putExtra("campaignId",campaignId);
                        }
                        context.startActivity(urlIntent);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        AppLogger.errorFormattedThrowable(R.string.singleTileAdapter_noActivityFoundToShowUrl, e, url);
                    }
                    break;
                // Content types without a case here are only logged.
                default:
                    AppLogger.errorFormatted(R.string.singleTileAdapter_teaserContentTypeNotImplemented, contentType);
                }
            }
        };
    }

    public static TeaserPopupFragment newInstance()
    {
        TeaserPopupFragment f = new TeaserPopupFragment();
        // bind and setReleaseId keep their values here, for a popup the framework recreates.
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        try
        {
            // Fails at attach time, so listener is non-null for as long as the fragment is
            // attached.
            listener = (TeaserPopupFragment.PopupListener) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement " + TeaserPopupFragment.PopupListener.class.getName());
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A popup the framework recreates (e.g. on rotation) is bound again from its arguments.
        if (getArguments().containsKey("teaserPopupItem")) {
            bind(getArguments().<TeaserPopupItemViewModel>getParcelable("teaserPopupItem"));
            // getLong gives 0 if setReleaseId was never called.
            releaseId = getArguments().getLong("releaseId");
        }
    }

    public void onUrlLoaded(String url)
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_teaser_popup, null, false);
        TextView viewCaption = (CustomFontTextView) root.findViewById(R.id.title);
        ImageView viewImage = (ResizableImageView) root.findViewById(R.id.image);
        LinearLayout coverArtLayout = (LinearLayout) root.findViewById(R.id.item_loading);

        // Without a caption, both the caption and its divider, if the layout has one, are hidden.
        if(!TextUtil.isEmpty(caption)) {
            viewCaption.setText(caption);
        }else{
            View divider = root.findViewById(R.id.divider);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
            viewCaption.setVisibility(View.GONE);
        }

        CustomFontButton viewCancelButton = (CustomFontButton) root.findViewById(R.id.cancelButton);

        viewCancelButton.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Tracks a "no" event with the campaign id in its label and adds
                                // it under "CS" when present, then saves, dismisses and notifies
                                // in the same way as the action path, but opens nothing.
                                Bundle eventLabel = AnalyticsTracker.getInstance(TeaserPopupFragment.this.getContext()).createEventBundle("Event Popup", getString(R.string.teaser_popup_atinternet_no) + ": " + TeaserPopupFragment.this.campaignId );
                                if (campaignId!= null){
                                    eventLabel.putString("CS", TeaserPopupFragment.this.campaignId);
                                }
                                AnalyticsTracker.getInstance(TeaserPopupFragment.this.getContext()).trackScreenBundle(eventLabel);
                                saveLastPopupReleaseId(releaseId);
                                getDialog().dismiss();
                                listener.onPopupDismissed();
                            }
                        }
                );

        CustomFontButton viewClickButton = (CustomFontButton) root.findViewById(R.id.clickButton);
        viewClickButton.setOnClickListener(createClickListener());

        // The cover is loaded only when external storage write permission is granted, and a
        // placeholder is shown otherwise; the loading layout is hidden in both cases.
        if (ContextCompat.checkSelfPermission(
                MmmsApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // "?page=teaserPopup" is appended to the thumbnail URL before loading.
                DrawableTypeRequest<String> cover = Glide.with(MmmsApplication.getInstance().getApplicationContext()).load(this.thumbnailUrl+"?page=teaserPopup");
                coverArtLayout.setVisibility(View.GONE);
                cover.into(viewImage);
        } else {
            coverArtLayout.setVisibility(View.GONE);
            viewImage.setImageResource(R.drawable.placeholder_image);
        }

        // The image and the action button each get their own listener instance, and both act the
        // same way.
        viewImage.setOnClickListener(createClickListener());

        // The display event is tracked each time the dialog is built, which includes rebuilding a
        // recreated popup.
        Bundle popupTrackingEventLabel = AnalyticsTracker.getInstance(TeaserPopupFragment.this.getContext()).createEventBundle("Event Popup", getString(R.string.teaser_popup_atinternet_popup) + ": "  + this.campaignId);
        if (this.campaignId!= null){
            popupTrackingEventLabel.putString("CS",this.campaignId);
        }

        AnalyticsTracker.getInstance(TeaserPopupFragment.this.getContext()).trackEvent(popupTrackingEventLabel);

        // Cancelable, but saving the release id and notifying the listener happen only in the
        // click handlers above.
        return new AlertDialog.Builder(getActivity()).setView(root).setCancelable(true).create();
    }

    @SuppressLint({ "ApplySharedPref"})
    private void saveLastPopupReleaseId(long releaseId)
    {
        // commit writes synchronously, hence the lint suppression, so the id is stored before the
        // target screen starts.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("lastPopupTeaserReleaseId", releaseId);
        edit.commit();
    }

    public void setReleaseId(long releaseId)
    {
        // Also written into the arguments so onCreate can restore it.
        this.releaseId = releaseId;
        getArguments().putLong("releaseId", releaseId);
    }

    public void bind(TeaserPopupItemViewModel teaserPopupItemViewModel)
    {
        // The whole model goes into the arguments for onCreate, while the fields feed
        // onCreateDialog and the click handler, so bind must run before the dialog is shown.
        getArguments().putParcelable("teaserPopupItem", teaserPopupItemViewModel);
        this.caption = teaserPopupItemViewModel.getCaption();
        this.thumbnailUrl = teaserPopupItemViewModel.getThumbnailURL();
        this.contentType = teaserPopupItemViewModel.getContentType();
        this.genreId = teaserPopupItemViewModel.getGenreId();
        this.mapiId = teaserPopupItemViewModel.getMapiId();
        this.categoryId = teaserPopupItemViewModel.getCategoryId();
        this.url = teaserPopupItemViewModel.getUrl();
        this.campaignId = teaserPopupItemViewModel.getCampaignId();
        this.defaultCampaignId = teaserPopupItemViewModel.getDefaultCampaignId();
    }
}
