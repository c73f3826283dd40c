/*
 * Builds a cancelable dialog that shows one track model's cover, title, artist, release date and
 * track count. newInstance stores the model in the arguments under "album", onCreate reads it back
 * into track, and onCreateDialog fills every view from that field, so onCreate must run first. The
 * cover is fetched with Glide only when external storage write permission is granted; otherwise
 * the placeholder drawable is shown directly.
 */
package com.quaravex.android.app.music.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.config.constants.AppConstants;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

/**
 * Shows album details as a dialog
 *
 */

public class AlbumDownloadDialogFragment extends DialogFragment {

	private TrackViewModel track;

	public AlbumDownloadDialogFragment() {
	}

	/**
	 * Create the dialog through this factory: onCreate reads the model from the "album" argument,
	 * and the bare constructor leaves the arguments unset.
	 */
	public static AlbumDownloadDialogFragment newInstance(TrackViewModel track) {
		AlbumDownloadDialogFragment f = new AlbumDownloadDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable("album", track);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		track = getArguments().getParcelable("album");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater =  LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.dialog_fragment_album_download, null);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog);

		ImageView image = (ImageView) layout.findViewById(R.id.image);

		// These casts need the layout ids to be CustomFontTextView instances; any other view type
		// throws ClassCastException here.
		TextView title = (CustomFontTextView) layout.findViewById(R.id.title);
		TextView artist = (CustomFontTextView) layout.findViewById(R.id.artist);
		TextView releaseDate = (CustomFontTextView) layout.findViewById(R.id.releaseDate);
		TextView trackCount = (CustomFontTextView) layout.findViewById(R.id.trackCount);

		if (ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {

			// The dimension is read as a float and truncated to whole pixels. The same value is
			// used as width and height, so Glide loads a square image of that side.
			int imageSideLength = (int) AppConstants.resources.getDimension (R.dimen.album_download_dialog_image_height);
			DrawableTypeRequest<String> request = Glide.with(MmmsApplication.getInstance().getApplicationContext())
					.load(this.track.getImageUrl());
			// The same drawable shows while loading and replaces a failed load, so the image view
			// is never left empty.
			request.placeholder(AppConstants.UiResources.placeholderDrawable);
			request.error(AppConstants.UiResources.placeholderDrawable);
			request.override(imageSideLength, imageSideLength);
			request.into(image);
		}else {
			image.setImageDrawable(AppConstants.UiResources.placeholderDrawable);
		}

		title.setText(this.track.getTitle());
		artist.setText(this.track.getArtistName());
		// AlbumViewModel helpers format the date and the count. The count text also depends on the
		// single type and needs the activity as context.
		releaseDate.setText(AlbumViewModel.toReleaseDateDisplay(this.track.getReleaseDate()));
		trackCount.setText(
				AlbumViewModel.toNumberOfTracksDisplay(getActivity(), this.track.getNumberOfTracks(),
						this.track.getSingleType()));

		return new AlertDialog.Builder(getActivity())
				.setView(layout)
				.setCancelable(true)
				.create();
	}
}
