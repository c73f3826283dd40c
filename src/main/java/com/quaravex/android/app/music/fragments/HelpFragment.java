/*
 * Shows a help list built either from a static table of string resources or, when
 * AppConstants.HELP_PROVIDED is set, from the "help" textual content group loaded through
 * musicService. In the static case onCreate builds helpGroups and onActivityCreated binds them. In
 * the loaded case onSuccess passes the result to onContentLoaded, which rebuilds helpGroups and
 * binds a new adapter. Entries whose content label is the terms of use, impressum or privacy label
 * become separate views that open TextualContentActivity. The active flag, toggled by attach and
 * detach, stops a late response from rebuilding the list.
 */
package com.quaravex.android.app.music.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.config.constants.AppConstants;
import app.network.callback.TextualContentGroupCallback;
import app.music.adapters.HelpListAdapter;

import com.quaravex.android.app.music.activities.TextualContentActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.HelpGroupViewModel;
import com.quaravex.android.app.music.models.view.TextualContentViewModel;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import de.o2.android.app.music.R;

public class HelpFragment extends AbstractFragment {

    /**
     * Each row holds a title string id, a content string id, a flag (1 for a separate view, 0 for
     * an expandable one) and a content label string id. The impressum and privacy rows reuse the
     * title id as their content.
     */
    private static final int[][] helpItems = new int[][]{
            {R.string.help_mp3_packet_title,
                    R.string.help_mp3_packet_content, 0,
                    R.string.help_static_content_label},
            {R.string.help_available_credits_title,
                    R.string.help_available_credits_content, 0,
                    R.string.help_static_content_label},
            {R.string.help_music_backup_title,
                    R.string.help_music_backup_content, 0,
                    R.string.help_static_content_label},
            {R.string.help_payment_title,
                    R.string.help_payment_content, 0,
                    R.string.help_static_content_label},
            {R.string.help_playing_the_music_title,
                    R.string.help_playing_the_music_content, 0,
                    R.string.help_static_content_label},
            {R.string.help_failed_downloads_title,
                    R.string.help_failed_downloads_content, 0,
                    R.string.help_static_content_label},
            {R.string.help_login_title,
                    R.string.help_login_content, 0,
                    R.string.help_static_content_label},
            {R.string.help_roaming_title,
                    R.string.help_roaming_content, 0,
                    R.string.help_static_content_label},
            {R.string.help_further_help_title,
                    R.string.help_further_help_content, 0,
                    R.string.help_static_content_label},
            {R.string.help_terms_of_use_title,
                    R.string.help_terms_of_use_content,
                    1, R.string.help_terms_of_use_content_label},
            {R.string.help_impressum,
                    R.string.help_impressum,
                    1, R.string.help_impressum_content_label},
            { R.string.help_privacy_policy,
                    R.string.help_privacy_policy,
                    1, R.string.help_privacy_content_label}
    };

    private EmptyRecyclerView recyclerView;
    private List<HelpGroupViewModel> helpGroups = new ArrayList<>();
    private HelpListAdapter adapter;
    /**
     * Set in onAttach and cleared in onDetach; buildFromContents returns without changes while it
     * is false.
     */
    private boolean active = true;

    /**
     * Replaces helpGroups with one entry per table row, using the title resource id as the entry
     * id. The else branch always passes false, because the flag there is not 1.
     */
    private void loadHelpGroups() {
        helpGroups = new ArrayList<>(helpItems.length);
        for (int i = 0; i < helpItems.length; i++) {
            if (helpItems[i][2] == 1) {
                helpGroups.add(new HelpGroupViewModel(helpItems[i][0], getString(helpItems[i][0]), getString(helpItems[i][1]), true, "separate view", getString(helpItems[i][3])));
            } else {
                helpGroups.add(new HelpGroupViewModel(helpItems[i][0], getString(helpItems[i][0]), getString(helpItems[i][1]), helpItems[i][2] == 1, "expandable view", getString(helpItems[i][3])));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        active = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        active = true;
    }

    /**
     * Acts only on the three separate-view labels, and any other item does nothing. The
     * "textual_param" extra names the text to show; for terms of use, the item's own content is
     * also sent as "termsOfUse".
     */
    private HelpListAdapter.OnHelpItemClickListener itemClickListener = new HelpListAdapter.OnHelpItemClickListener() {

        @Override
        public void onHelpItemClick(HelpGroupViewModel item) {
            if (item == null) {
                return;
            }
            if (item.getContentLabel().equals(getString(R.string.help_privacy_content_label)) || item.getContentLabel().equals(getString(R.string.help_impressum_content_label)) || item.getContentLabel().equals(getString(R.string.help_terms_of_use_content_label))) {
                Intent intent = new Intent(getActivity(), TextualContentActivity.class);
                if (item.getContentLabel().equals(getString(R.string.help_impressum_content_label))) {
                    intent.putExtra("textual_param", "Impressum");
                } else if (item.getContentLabel().equals(getString(R.string.help_privacy_content_label))) {
                    intent.putExtra("textual_param", "privacy");
                } else {
                    intent.putExtra("termsOfUse", item.getContent());
                    intent.putExtra("textual_param", "termsOfUse");
                }
                startActivity(intent);

            }
        }
    };

    @Override
    protected void onMessage(Object data) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without server-provided help, the static table is shown. This relies on onCreate having filled
        // helpGroups before this runs.
        if (!AppConstants.HELP_PROVIDED) {
            adapter = new HelpListAdapter(helpGroups);
            adapter.setOnItemClickListener(itemClickListener);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            requestContent("help");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AppConstants.HELP_PROVIDED) {
            loadHelpGroups();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        // Only the layout manager is set here; the adapter is attached later, in onActivityCreated
        // or onContentLoaded.
        recyclerView = (EmptyRecyclerView) rootView.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return rootView;
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {

    }

    @Override
    public void onSuccess(int resultCode, Bundle resultData, String callback) {
        // Only textual content group results are handled; any other successful callback is
        // ignored.
        if (TextualContentGroupCallback.TAG.equals(callback)) {
            onContentLoaded(resultCode, resultData);
        }
    }

    /**
     * Numbers entries with a running index from 0 in the order the server sent them, so three
     * items get ids 0, 1 and 2. While inactive it returns early and leaves helpGroups as it was.
     * The capacity of helpItems.length is only an initial size, so more items still fit.
     */
    private void buildFromContents(ArrayList<TextualContentViewModel> textualContents) {
        if (!active) {
            return;
        }
        helpGroups = new ArrayList<>(helpItems.length);
        int index = 0;
        Iterator<TextualContentViewModel> iterator = textualContents.iterator();
        while (iterator.hasNext()) {
            TextualContentViewModel textualContent = iterator.next();
            if (textualContent.getContentLabel().equals(getString(R.string.help_impressum_content_label)) || textualContent.getContentLabel().equals(getString(R.string.help_privacy_content_label)) || textualContent.getContentLabel().equals(getString(R.string.help_terms_of_use_content_label))) {
                helpGroups.add(new HelpGroupViewModel(index++, textualContent.getHeadline(), textualContent.getContent(), true, "separate view", textualContent.getContentLabel()));
            } else {
                helpGroups.add(new HelpGroupViewModel(index++, textualContent.getHeadline(), textualContent.getContent(), false, "expandable view", textualContent.getContentLabel()));
            }
        }
    }

    @Override
    public void onFailure(int resultCode, Bundle resultData, String callback) {
        // A failed content load shows a short toast with the generic server error text in place of
        // the base handling.
        if (TextualContentGroupCallback.TAG.equals(callback)) {
            Toast.makeText(getActivity(), MmmsApplication.getInstance().getResources().getString(R.string.unknown_server_error), Toast.LENGTH_SHORT).show();
        } else {
            super.onFailure(resultCode, resultData, callback);
        }
    }

    private void requestContent(final String groupName) {
        // The fragment itself is passed as the callback, so the response comes back through its
        // onSuccess or onFailure.
        musicService.loadTextualContentGroup(groupName, null, this);
    }

    private void onContentLoaded(int resultCode, Bundle resultData) {
        // Any non-OK result leaves the current list and adapter as they are.
        if (android.app.Activity.RESULT_OK == resultCode) {
            ArrayList<TextualContentViewModel> result = resultData.getParcelableArrayList("content");
            buildFromContents(result);
            // A new adapter is built because buildFromContents replaces the helpGroups list rather
            // than changing it in place.
            adapter = new HelpListAdapter(helpGroups);
            adapter.setOnItemClickListener(itemClickListener);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }


}
