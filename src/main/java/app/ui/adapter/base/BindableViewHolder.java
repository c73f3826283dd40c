package app.ui.adapter.base;

import android.view.View;

import com.quaravex.android.app.music.views.EmptyRecyclerView;

/**
 * The Base class extends {@link EmptyRecyclerView.ClickViewHolder} implementing
 * {@link DataBinder} interface and handles the click using
 * {@link View.OnClickListener}
 * interfaces.
 *
 * @param <Data>     holds the type of model.
 * @param <ItemView> holds item view object which is a {@link android.view.View} and also
 *                   implements the Binder interface.
 */

public abstract class BindableViewHolder<Data, ItemView extends View & DataBinder<Data>> extends EmptyRecyclerView.ClickViewHolder implements DataBinder<Data>, View.OnClickListener {
    /**
     * The item view itself serves as the binder, so the holder delegates binding to the view it
     * wraps.
     */
    protected DataBinder<Data> binder;

    public BindableViewHolder(ItemView itemView) {
        super(itemView);
        // Kept as a DataBinder so subclasses can bind without casting back to the concrete view
        // type.
        binder = itemView;
    }

    protected DataBinder<Data> getBinder() {
        return binder;
    }

}
