/*
 * Feeds genre view models to a RecyclerView grid. onCreateViewHolder inflates each cell as a
 * GenreItemView and wraps it in a GenreViewHolder. onBindViewHolder then passes the model at that
 * position to the holder, which hands it to its binder. The constructor keeps the caller's list
 * itself, not a copy.
 */
package com.quaravex.android.app.music.adapters.recycler.adapters.grid;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.ui.adapter.base.BindableViewHolder;

import com.quaravex.android.app.music.models.view.GenreViewModel;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import de.o2.android.app.music.R;

import java.util.ArrayList;

public class GenreAdapter extends EmptyRecyclerView.ItemClickAdapter<GenreAdapter.GenreViewHolder> {
    /**
     * Shared with the caller, so later changes to that list change getItemCount and the bound
     * items.
     */
    private ArrayList<GenreViewModel> items;

    public GenreAdapter(ArrayList<GenreViewModel> genres) {
        items = genres;
    }

    @Override
    public long getItemId(int position) {
        // Uses the model's own id as the item id; an out-of-range position makes ArrayList.get
        // throw.
        return getItem(position).getId();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private GenreViewModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(GenreViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder != null) holder.bind(getItem(position));
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The cast only works if the root of single_grid_item is a GenreItemView.
        GenreItemView view = (GenreItemView) inflater.inflate(R.layout.single_grid_item, parent, false);
        return new GenreViewHolder(view);
    }


    static protected class GenreViewHolder extends BindableViewHolder<GenreViewModel, GenreItemView> {
        public GenreViewHolder(GenreItemView itemView) {
            super(itemView);
        }

        @Override
        public void bind(GenreViewModel data) {
            getBinder().bind(data);
        }
    }
}
