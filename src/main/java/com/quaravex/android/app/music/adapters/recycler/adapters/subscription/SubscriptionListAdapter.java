/*
 * Drives a RecyclerView that mixes subscriptions and purchasable packages with an optional header
 * row and an optional terms-of-use row. Adapter positions map to the article list by subtracting
 * the extra rows placed before them. The header sits at position 0 when a header layout is set,
 * and the terms row sits at getSubscriptionsEnd when a terms layout is set. getItemViewType picks
 * a type from the position and the article's class, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder binds articles through the holders' item views. The layouts and
 * subscription count should be set before items are requested, since every count and index derives
 * from them.
 */
package com.quaravex.android.app.music.adapters.recycler.adapters.subscription;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.base.BindableViewHolder;

import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.models.view.ArticleViewModel;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.SubscriptionViewModel;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import de.o2.android.app.music.R;

import java.util.ArrayList;

public class SubscriptionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds a blank view, used for any view type other than the four known ones.
     */
    protected static class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The header is inflated from headerLayoutRes and gets no data afterwards.
     */
    protected static class HeaderHolder extends EmptyRecyclerView.ClickViewHolder {

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    protected static class TermsHolder extends RecyclerView.ViewHolder {

        public TermsHolder(View itemView) {
            super(itemView);
        }

        /**
         * Builds the prefix followed by the link text and marks only the link part as underlined
         * and clickable. The span range starts at the prefix length and ends at prefix plus link
         * length: a 10-character prefix and a 5-character link give 10 to 15. The
         * LinkMovementMethod set at the end is what lets the TextView dispatch taps to the
         * ClickableSpan.
         */
        public void bindTerms() {
            Resources res = itemView.getContext().getResources();
            String prefix = res.getString(R.string.subscriptionActivity_packagesPanel_termsOfUse_prefix);
            String link = res.getString(R.string.subscriptionActivity_packagesPanel_termsOfUse);
            Spannable spanText = new SpannableStringBuilder()
                    .append(prefix)
                    .append(link);

            // add a clickable underline
            spanText.setSpan(new UnderlineSpan(), prefix.length(), prefix.length() + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Taps reach the activity only when the text view sits in an
                            // AbstractActivity; elsewhere they do nothing.
                            Context context = widget.getContext();
                            if (context instanceof AbstractActivity) {
                                ((AbstractActivity) context).onTermsOfUseLinkClicked(widget);
                            }
                        }
                    },
                    prefix.length(),
                    prefix.length() + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) itemView.findViewById(R.id.txt_subscription_termOfUse)).setText(spanText);
            ((TextView) itemView.findViewById(R.id.txt_subscription_termOfUse)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    protected static class PackageHolder extends BindableViewHolder<PaymentOptionViewModel, PackageItemView> {

        public PackageHolder(PackageItemView packageView) {
            super(packageView);
        }

        @Override
        public void bind(PaymentOptionViewModel item) {
            getBinder().bind(item);
        }
    }

    protected static class SubscriptionHolder extends BindableViewHolder<SubscriptionViewModel, SubscriptionItemView> {

        public SubscriptionHolder(SubscriptionItemView subscriptionItemView) {
            super(subscriptionItemView);
        }

        /**
         * Shows or hides the title view inside the item layout; onBindViewHolder always hides it
         * after binding.
         */
        public void setTitleVisible(boolean visible) {
            ((View) getBinder()).findViewById(R.id.my_subscriptions_title).setVisibility(visible
                    ? View.VISIBLE : View.GONE);
        }

        @Override
        public void bind(SubscriptionViewModel item) {
            getBinder().bind(item);
        }
    }

    private ArrayList<ArticleViewModel> articles;

    /**
     * Number of subscription rows before the terms row; it sets where getSubscriptionsEnd places
     * that row.
     */
    private int subscriptionCount;
    /**
     * A value of 0 means no header row, and any positive layout id adds exactly one; the terms
     * layout works the same way.
     */
    private int headerLayoutRes;
    private int termsLayoutRes;

    public SubscriptionListAdapter(ArrayList<ArticleViewModel> articles) {
        this.articles = articles;
    }

    public void setHeaderLayoutRes(int headerLayoutRes) {
        this.headerLayoutRes = headerLayoutRes;
    }

    public void setSubscriptionCount(int subscriptionCount) {
        this.subscriptionCount = subscriptionCount;
    }

    public void setTermsLayoutRes(int termsLayoutRes) {
        this.termsLayoutRes = termsLayoutRes;
    }

    public int getExtraItemCount() {
        return getHeaderItemCount() + getTermsItemCount();
    }

    public int getHeaderItemCount() {
        return headerLayoutRes > 0 ? 1 : 0;
    }

    public int getTermsItemCount() {
        return termsLayoutRes > 0 ? 1 : 0;
    }

    /**
     * The terms row follows the header and the subscription rows, so a header plus 2 subscriptions
     * puts it at 3.
     */
    public int getSubscriptionsEnd() {
        return subscriptionCount + getHeaderItemCount();
    }

    private ArticleViewModel getArticle(int position) {
        return articles.get(position);
    }

    @Override
    public int getItemCount() {
        // With both extra rows set and 5 articles the count is 7.
        return articles.size() + getExtraItemCount();
    }

    // view types: -1 header, -2 terms of use, 0 package, 1 subscription, 2 empty
    @Override
    public int getItemViewType(int position) {

        // Worked example with header and terms set, subscriptionCount 2 and 5 articles. Position 0
        // is the header. Positions 1 and 2 read articles 0 and 1, and position 3 is the terms row.
        // Positions 4 to 6 read articles 2 to 4 after both extra rows are subtracted.
        if (getHeaderItemCount() > 0 && position == 0) {
            return -1;
        }
        if (getTermsItemCount() > 0 && getSubscriptionsEnd() == position) {
            return -2;
        }
        // Past the terms row both extra rows are subtracted. Before it, or when there is no terms
        // row, only the header is subtracted.
        if (getTermsItemCount() > 0 && getSubscriptionsEnd() < position) {
            if (getArticle(position - getExtraItemCount()) instanceof PaymentOptionViewModel) {
                return 0;
            }
            if (getArticle(position - getExtraItemCount()) instanceof SubscriptionViewModel) {
                return 1;
            }
        }
        else {
            if (getArticle(position - getHeaderItemCount()) instanceof PaymentOptionViewModel) {
                return 0;
            }
            if (getArticle(position - getHeaderItemCount()) instanceof SubscriptionViewModel) {
                return 1;
            }
        }
        // Articles of neither class, including those past a terms row, fall through to the empty
        // view type.
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {

            case -1: {
                // Header and terms types are only returned when their layout ids are positive, so
                // these inflations never see 0.
                holder = new HeaderHolder(inflater.inflate(headerLayoutRes, parent ,false));
                break;
            }
            case -2: {
                holder = new TermsHolder(inflater.inflate(termsLayoutRes, parent, false));
                break;
            }
            case 0: {
                PackageItemView view = (PackageItemView) inflater.inflate(R.layout.package_list_item, parent, false);
                holder = new PackageHolder(view);
                break;
            }
            case 1: {
                SubscriptionItemView view = (SubscriptionItemView) inflater.inflate(R.layout.subscription_list_item, parent, false);
                holder = new SubscriptionHolder(view);
                break;
            }
            default :
            {
                holder = new EmptyHolder(new View(parent.getContext()));
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder == null) {
            return;
        }
        // Header and empty holders have no branch here and keep their inflated content.
        if (holder instanceof TermsHolder) {
            ((TermsHolder) holder).bindTerms();
        }
        else if (holder instanceof PackageHolder) {
            // Package rows are indexed by subtracting only the header row.
            PaymentOptionViewModel paymentOption = (PaymentOptionViewModel) getArticle(position - getHeaderItemCount());
            ((PackageHolder) holder).bind(paymentOption);
        }
        else if (holder instanceof SubscriptionHolder) {
            // Subscription rows are indexed by subtracting both extra rows, and their per-row
            // title is hidden afterwards.
            SubscriptionViewModel subscriptionOption = (SubscriptionViewModel) getArticle(position - getExtraItemCount());
            ((SubscriptionHolder) holder).bind(subscriptionOption);
            ((SubscriptionHolder) holder).setTitleVisible(false);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so a row's id changes whenever it moves.
        return position;
    }
}
