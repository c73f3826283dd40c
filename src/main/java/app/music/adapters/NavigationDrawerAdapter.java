package app.music.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quaravex.android.app.music.models.view.NavigationDrawerMenuItemViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.List;

/**
* Implement a custom adapter for populating the navigation drawer.
 *
 * Navigation drawer items.
 */
public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.NavigationItemViewHolder> {

    /**
     * Interface for receiving touch events on this adapter.
     */
    public interface OnNavigationItemClickListener {

        /**
         * Callback for item click.
         *
         * @param position The item position that has been clicked.
         */
        void onItemClick(int position);

    }

    /**
     * Listener for receiving touch events on this adapter.
     */
    OnNavigationItemClickListener listener;

    /**
     * Reference to the calling context; used for accessing resources.
     */
    Context context;

    /**
     * The resource ID of the view layout file used for populating rows.
     */
    int layoutResId;

    /**
     * The list of view models to be populated in the view.
     */
    private static List<NavigationDrawerMenuItemViewModel> items;

    /**
     * A flag used for indicating whether the modified items have been restored.
     */
    private static boolean restored = false;


    /**
     * Construct the navigation drawer adapter.
     *
     * @param context The context for this adapter to use
     * @param layoutResId The resource ID of a layout file to use
     * @param items The list of view models that needs to be bound for the list
     */
    public NavigationDrawerAdapter(
            Context context,
            int layoutResId,
            List<NavigationDrawerMenuItemViewModel> items,
            OnNavigationItemClickListener listener) {
        this.context = context;
        // items is static, so this constructor replaces the list for every adapter instance, and
        // clearItems or getItems act on it.
        this.items = items;
        this.layoutResId = layoutResId;
        this.listener = listener;
    }

    /**
     * Clear the list of items.
     */
    public static void clearItems() {
        if (items != null) {
            items.clear();
        }
        // Resetting the flag lets the next restoreItems call insert the saved items again.
        restored = false;
    }

    /**
     * Return the list of items.
     */
    public static List<NavigationDrawerMenuItemViewModel> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(final NavigationItemViewHolder holder, final int position) {
        // The model list is shared statically, so any change made elsewhere shows up here only
        // after a notify call.
        NavigationDrawerMenuItemViewModel currentItem = items.get(position);

        int rowBackgroundResId = 0;
        int titleTextColor = 0;
        int rowSeparatorColor = 0;
        boolean displayIcon = false;

        // Bind the view to the current item
        holder.titleView.setText(currentItem.getTitle());
        // The position is captured at bind time; if items move without a rebind, clicks report the
        // old position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position != RecyclerView.NO_POSITION) {
                    // A null listener throws on click; the constructor does not check it.
                    listener.onItemClick(position);
                }
            }
        });

        titleTextColor = ContextCompat.getColor(context, R.color.secondary_navigation_drawer_item_text);

        if (currentItem.isCommonItem()) {
            rowBackgroundResId = R.drawable.navigation_drawer_item_secondary_background_selector;
            titleTextColor = ContextCompat.getColor(context, R.color.secondary_navigation_drawer_item_text);
            // These values are color ints, not resource ids, and are passed to setBackgroundColor
            // below.
            rowSeparatorColor = ContextCompat.getColor(context, R.color.navigation_drawer_divider);
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, currentItem.getIconResId()));
            displayIcon = true;
        } else {
            rowBackgroundResId = R.drawable.navigation_drawer_item_primary_background_selector;
            titleTextColor = ContextCompat.getColor(context, R.color.primary_navigation_drawer_item_text);
            rowSeparatorColor = ContextCompat.getColor(context, R.color.navigation_drawer_divider);
            // Icons are hidden for primary rows and shown again only for common rows, so recycled
            // rows keep correct visibility.
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        // The selected state overrides the background and text color chosen by the item type.
        if (currentItem.isSelected()) {
            rowBackgroundResId = R.drawable.navigation_drawer_item_active_background_selector;
            titleTextColor = ContextCompat.getColor(context, R.color.primary_selected_navigation_drawer_item_text);
            rowSeparatorColor = ContextCompat.getColor(context, R.color.navigation_drawer_divider);

        }

        if (displayIcon) {
            holder.iconView.setVisibility(View.VISIBLE);
        }

        // Display the row separator if needed
        if (currentItem.isLastInSection()) {
            // Last rows in a section get the darker divider color and the divider is shown; other
            // rows hide it.
            rowSeparatorColor = ContextCompat.getColor(context, R.color.navigation_drawer_dark_divider);
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }

        // Set the color of the title based on the item type
        holder.rowView.setBackgroundResource(rowBackgroundResId);
        holder.titleView.setTextColor(titleTextColor);
        holder.dividerView.setBackgroundColor(rowSeparatorColor);

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
    
     /*
        * Define a view holder type for the navigation drawer.
        *
        * This holder class holds references to the important views for the list.
        * This allows the framework to operate efficiently by not having to search for these elements.
        */

    public class NavigationItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Reference to the entire item view (row).
         */
        public View rowView;

        /**
         * Reference to the item title view.
         */
        public CustomFontTextView titleView;

        /**
         * Reference to an icon view (for optionally displaying an icon).
         */
        public ImageView iconView;

        /**
         * Reference to a divider view used to separate two rows.
         */
        public View dividerView;

        /**
         * Construct the view holder.
         *
         * @param rowView The root view for a row in the list.
         */
        public NavigationItemViewHolder(View rowView) {
            super(rowView);

            // Obtain references to the views in the row layout
            this.rowView = rowView;
            titleView = (CustomFontTextView) rowView.findViewById(R.id.ListItemText);
            iconView = (ImageView) rowView.findViewById(R.id.listItemIcon);
            dividerView = rowView.findViewById(R.id.listItemBottomBorder);
        }
    }

    @Override
    public NavigationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new NavigationItemViewHolder(v);
    }

    /**
     * Mark the section at the given position as the selected one.
     *
     * @param position The position of the selected section.
     */
    public void selectSection(int position) {
        if (items != null && !items.isEmpty()) {
            // Every other entry is reset, so at most one item is selected; a position out of range
            // clears them all.
            for (int i = 0; i < items.size(); ++i) {

                // Do not allow more than 1 selection.
                if (i == position) {
                    items.get(i).setSelected(true);
                } else {
                    items.get(i).setSelected(false);
                }
            }
        }
        // Called even when the list is empty or null, so the view is always refreshed.
        notifyDataSetChanged();
    }

    /**
     * Insert the saved items at the start of the list, once, marking the last saved
     * {@link NavigationDrawerMenuItemViewModel} as last in its section.
     */
    public void restoreItems(final Bundle savedInstanceState) {

        // The static flag makes restoring run once per clearItems cycle, even across new adapter
        // instances.
        if (!restored) {
            // The saved state must be non-null and the items list already set, or this throws.
            ArrayList<NavigationDrawerMenuItemViewModel> savedItems =
                    savedInstanceState.getParcelableArrayList("list");

            if (savedItems != null && !savedItems.isEmpty() && savedItems.get(0) instanceof NavigationDrawerMenuItemViewModel) {
                // The last saved item ends its section so a divider separates it from the existing
                // items.
                savedItems.get(savedItems.size() - 1).setLastInSection(true);
                // Saved items go at the front; restored is set only after a non-empty list is
                // inserted, so an empty bundle allows a retry.
                items.addAll(0, savedItems);
                notifyDataSetChanged();
                restored = true;
            }
        }
    }

    /**
     * Obtain the currently selected item in the list.
     */
    public Integer getSelectedPosition() {
        // Returns -1 when nothing is selected or there are no items.
        Integer selectedPosition = -1;
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).isSelected()) {
                    // The loop does not stop at the first match, so if several are selected the
                    // last index wins.
                    selectedPosition = i;
                }
            }
        }
        return selectedPosition;
    }

}
