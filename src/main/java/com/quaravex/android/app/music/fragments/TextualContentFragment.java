/*
 * Dialog that shows a headline and an HTML body from a TextualContentViewModel. onCreateDialog
 * inflates the layout, keeps both text views and records a terms and conditions screen view; bind
 * fills those views, so it works only after onCreateDialog has run.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.tracking.AnalyticsTracker;

import com.quaravex.android.app.music.models.view.TextualContentViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

public class TextualContentFragment extends DialogFragment
{
    private CustomFontTextView headlineView;
    private CustomFontTextView contentView;

    /**
     * Takes no arguments; the content is supplied later through bind.
     */
    public static TextualContentFragment newInstance()
    {
        return new TextualContentFragment();
    }

    public TextualContentFragment()
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    public void bind(TextualContentViewModel model)
    {
        headlineView.setText(model.getHeadline());
        // The content string is parsed as HTML, so its markup is shown as styled text.
        contentView.setText(Html.fromHtml(model.getContent()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View root = LayoutInflater.from(getActivity())
                                  .inflate(R.layout.dialog_fragment_textual_content, null, false);

        headlineView = (CustomFontTextView) root.findViewById(android.R.id.title);
        contentView = (CustomFontTextView) root.findViewById(android.R.id.content);

        // Built with the Dialog style and set cancelable, so back dismisses it.
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(root);
        dialog.setCancelable(true);

        AnalyticsTracker.getInstance(getContext()).trackScreen("Service", "Terms and conditions");
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConf)
    {
        super.onConfigurationChanged(newConf);
    }
}
