/*
 * Drives an expandable help list whose parent rows are HelpGroupViewModel headers and whose child
 * rows are HTML strings. The base adapter requests holders, which inflate help_list_group or
 * help_list_item, and then binds each row. Headers marked for display in a separate screen get an
 * underlined title, a right arrow and the group stored as the row tag. A tap on such a row or its
 * title passes through the holder's forwarding listener to the adapter's itemClickListener, which
 * reads that tag and calls the registered OnHelpItemClickListener. Other headers show an up or
 * down arrow and are handed to setMainItemClickToExpand.
 */
package app.music.adapters;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.HelpGroupViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import app.config.constants.AppConstants;

import lib.expandable.list.ChildViewHolder;
import lib.expandable.list.ExpandableRecyclerAdapter;
import lib.expandable.list.ParentViewHolder;
import lib.expandable.list.model.ExpandableItem;

import de.o2.android.app.music.R;

import java.util.List;

public class HelpListAdapter extends ExpandableRecyclerAdapter<HelpListAdapter.HelpGroupViewHolder, HelpListAdapter.HelpChildViewHolder> {

    public static class HelpChildViewHolder extends ChildViewHolder {

        private CustomFontTextView titleView;

        public HelpChildViewHolder(View itemView) {
            super(itemView);

            titleView = (CustomFontTextView) itemView.findViewById(android.R.id.content);
        }

        public void bindText(String item) {
            // Child text is parsed as HTML, so markup in the help strings is rendered as styled
            // text rather than shown literally.
            titleView.setText(Html.fromHtml(item));
        }
    }

    public static class HelpGroupViewHolder extends ParentViewHolder {

        private final View itemView;
        private final ImageView iconView;
        private final CustomFontTextView titleView;
        /**
         * Assigned by the adapter after bind; it is read only when a click arrives, so the order
         * of bind and setClickListener does not matter.
         */
        private View.OnClickListener clickListener;

        public HelpGroupViewHolder(View groupView) {
            super(groupView);

            itemView = groupView;
            iconView = (ImageView)itemView.findViewById(R.id.iv_navigation);
            titleView = (CustomFontTextView) groupView.findViewById(android.R.id.title);
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        // Style the header according to the current expansion state.
        @Override
        public void onExpansionToggled(boolean expanded) {
            // Reads the state from isExpanded(). Expanded headers get the expanded text color, a
            // highlighted background and an up arrow; collapsed ones drop the background (resource
            // 0) and show a down arrow.
            if (isExpanded()) {
                titleView.setTextColor(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(), R.color.help_title_text_expanded));
                itemView.setBackgroundResource(R.color.help_expanded_item);
                iconView.setImageResource(R.drawable.arrow_up);
            } else {
                titleView.setTextColor(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(), R.color.help_title_text_collapsed));
                itemView.setBackgroundResource(0);
                iconView.setImageResource(R.drawable.arrow_down);
            }
        }

        public void bind(HelpGroupViewModel group) {
            // Listeners are cleared first because holders are recycled; a holder that last showed
            // a separate-screen group would otherwise keep forwarding clicks for an expandable
            // one.
            itemView.setOnClickListener(null);
            titleView.setOnClickListener(null);

            iconView.setContentDescription(group.getContentDescription());

            if (iconView != null) {
                // Separate-screen groups always show the right arrow; the others show up or down
                // by the current expansion state, matching onExpansionToggled.
                if (group.isDisplayInSeparateScreen()) {
                    iconView.setImageResource(R.drawable.arrow_right);
                } else {
                    if(isExpanded()){
                        iconView.setImageResource(R.drawable.arrow_up);
                    }else{
                        iconView.setImageResource(R.drawable.arrow_down);
                    }
                }
            }

            if(group.isDisplayInSeparateScreen()){
                SpannableString spannableString = new SpannableString(group.getTitle());
                // The underline spans the whole title; for example, a three-character title gets a
                // span from 0 to 3.
                spannableString.setSpan(new UnderlineSpan(), 0, group.getTitle().length(), 0);

                titleView.setText(spannableString);
                titleView.setMovementMethod(LinkMovementMethod.getInstance());
                titleView.setTypeface(AppConstants.UiResources.fontBold, Typeface.BOLD);

                // itemClickListener later casts this tag back to HelpGroupViewModel, so it must
                // sit on itemView for the click to report this group.
                itemView.setTag(group);

                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes itemView rather than the tapped title view, because only itemView
                        // carries the group tag.
                        forwardingClickListener.onClick(itemView);
                    }
                });

                itemView.setOnClickListener(forwardingClickListener);
            }else{
                titleView.setText(group.getTitle());
                titleView.setMovementMethod(null);
                // Clearing the tag keeps a recycled row from reporting the group it showed before.
                itemView.setTag(null);
                titleView.setTypeface(AppConstants.UiResources.fontBold, Typeface.BOLD);
                setMainItemClickToExpand();
            }
        }

        private View.OnClickListener forwardingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the click when the adapter has not set a listener yet.
                if(clickListener!=null){
                    clickListener.onClick(v);
                }
            }
        };
    }

    @Override
    public HelpGroupViewHolder onCreateParentViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.help_list_group, parent, false);
        return new HelpGroupViewHolder(v);
    }

    @Override
    public HelpChildViewHolder onCreateChildViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.help_list_item, parent, false);
        return new HelpChildViewHolder(v);
    }

    @Override
    public void onBindParentViewHolder(HelpGroupViewHolder holder, int flatPosition, ExpandableItem group) {
        holder.bind((HelpGroupViewModel) group);
        // Every header gets the same adapter-level handler, so all separate-screen clicks end in
        // itemClickListener.
        holder.setClickListener(itemClickListener);
    }

    @Override
    public void onBindChildViewHolder(HelpChildViewHolder holder, int flatPosition, Object child) {
        // Children must be Strings; any other child type fails this cast.
        holder.bindText((String) child);
    }

    /**
     * Set through setOnItemClickListener; while it is null, header clicks do nothing.
     */
    private OnHelpItemClickListener listener;

    public void setOnItemClickListener(OnHelpItemClickListener listener) {
        this.listener = listener;
    }

    public HelpListAdapter(List<? extends ExpandableItem> groups) {
        super(groups);
    }

    public interface OnHelpItemClickListener {
        void onHelpItemClick(HelpGroupViewModel group);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The model comes from the row tag set in bind, and the click is dropped if no
            // OnHelpItemClickListener is registered.
            HelpGroupViewModel model = (HelpGroupViewModel) v.getTag();
            if (listener != null) {
                listener.onHelpItemClick(model);
            }
        }

    };

}
