package com.quaravex.android.app.music.fragments;

public class PlaceholderFragment extends BaseWalletFragment {

	public interface Callback {

	}
	
	/**
	 * Always throws a NullPointerException when called.
	 */
	public boolean isAvailable() {
		throw null;
	}
}
