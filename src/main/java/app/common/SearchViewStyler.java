/*
 * Restyles a search field inside a toolbar: it sets the text and hint colours and the toolbar
 * logo. It then uses reflection to put a tinted search icon into the hint and to change the cursor
 * drawable.
 */
package app.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SearchViewStyler {

    public static void style(Context context, EditText theTextArea, Toolbar toolbar) {
        theTextArea.setTextColor(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(), R.color.white));
        theTextArea.setHintTextColor(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(), R.color.dark_grey));
        toolbar.setLogo(R.drawable.navigation_logo);
        // Any exception here ends styling silently, and the steps already done stay applied.
        // Causes include a missing class or field, or a null hint or one shorter than two
        // characters.
        try {
            Class<?> searchAutoCompleteClass = Class.forName("androidx.appcompat.widget.SearchView$SearchAutoComplete");
            // The new hint is three spaces followed by the old hint from index 2 on. For example,
            // a 10-character hint keeps its last 8 characters, and index 1 is later covered by the
            // icon span.
            SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");
            stopHint.append(theTextArea.getHint().subSequence(2, theTextArea.getHint().length()));
            Drawable searchIcon = context.getResources().getDrawable(R.drawable.search_icon);
            searchIcon.mutate();
            searchIcon.setColorFilter(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(), R.color.dark_grey), PorterDuff.Mode.MULTIPLY);
            Method getTextSizeMethod = searchAutoCompleteClass.getMethod("getTextSize");
            Float rawTextSize = (Float) getTextSizeMethod.invoke(theTextArea);
            // The float text size is truncated to give square icon bounds, so 42.7 becomes 42x42.
            int textSize = (int) rawTextSize.doubleValue();
            searchIcon.setBounds(0, 0, textSize, textSize);
            stopHint.setSpan(new ImageSpan(searchIcon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Method setHintMethod = searchAutoCompleteClass.getMethod("setHint", CharSequence.class);
            setHintMethod.invoke(theTextArea, stopHint);
            // mCursorDrawableRes is a private TextView field, so it is made accessible before the
            // cursor resource is written.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(theTextArea, R.drawable.cursor);
        }
        catch(Exception e){
        }
    }
}
