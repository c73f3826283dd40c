package com.quaravex.android.app.music.fragments;

/**
 * Abstract base with no members of its own. It only fixes the superclass.
 */
public abstract class BaseWalletFragment extends androidx.fragment.app.b_2 {
}
