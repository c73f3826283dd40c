package com.quaravex.android.app.music.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;

import app.network.callback.TextualContentCallback;

import com.quaravex.android.app.music.models.view.TextualContentViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

/**
 * Shows either terms of use passed in the intent or text loaded by key through MusicService,
 * chosen by the "textual_param" extra.
 */
public class TextualContentActivity extends AbstractActivity {

    private CustomFontTextView titleView;
    private CustomFontTextView contentView;
    private ProgressBar progressBar;
    private String textualParam;

    @Override
    public void onSuccess(int resultCode, Bundle result, String callbackTag) {
        super.onSuccess(resultCode, result, callbackTag);
        // Only a RESULT_OK request with this callback's tag fills the views, so results meant for
        // other callbacks pass through untouched.
        if (resultCode == RESULT_OK) {
            if (TextualContentCallback.TAG.equals(callbackTag)) {
                // The model is read from the "contentLabel" key; headline and content are rendered
                // as HTML.
                TextualContentViewModel model = result.getParcelable("contentLabel");
                titleView.setText(Html.fromHtml(model.getHeadline()));
                contentView.setText(Html.fromHtml(model.getContent()));
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFailure(int resultCode, Bundle result, String tag) {
        super.onFailure(resultCode, result, tag);
        // The spinner is hidden on failure too, so it never stays up after a failed load.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCloseClicked(View view) {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which sends the analytics screen with its category.
        this.textualParam = getIntent().getStringExtra("textual_param");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textual_content);

        showToolbar();
        enableHomeButton();

        this.contentView = (CustomFontTextView) findViewById(R.id.content);
        this.titleView = (CustomFontTextView) findViewById(R.id.title);
        this.progressBar = (ProgressBar) findViewById(R.id.textualprogressBar);
        progressBar.setVisibility(View.GONE);

        // The "textual_param" extra must be present, or the equals call below throws.
        // Terms of use come ready in the intent, so no load is started and the spinner stays
        // hidden.
        if (this.textualParam.equals("termsOfUse")) {
            String termsString = getIntent().getStringExtra("termsOfUse");
            this.contentView.setText(Html.fromHtml(termsString));
            this.titleView.setText(getString(R.string.terms));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            contentHelper.loadTextualContent(textualParam, null, this);
        }
    }

    @Override
    public String getAnalyticsName() {
        return "Service";
    }

    @Override
    public String getAnalyticsCategory() {
        // Analytics category follows the requested content key.
        return this.textualParam;
    }
}
