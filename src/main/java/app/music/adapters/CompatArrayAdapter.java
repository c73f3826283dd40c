/*
 * Adds a bulk add to ArrayAdapter: Honeycomb or later uses the framework addAll, and older
 * releases add each element in list order.
 */
package app.music.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.List;

public class CompatArrayAdapter<T> extends ArrayAdapter<T> {

    public CompatArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    /**
     * The lint suppression is needed because addAll is called, and the version check guards that
     * call.
     */
    @SuppressLint("NewApi")
    public void addAllCompat(List<T> objects) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.addAll(objects);
        } else {
            for (T object : objects) {
                add(object);
            }
        }
    }

}
