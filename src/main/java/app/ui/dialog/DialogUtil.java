/*
 * Each overload resolves its message text and listener and ends in the String-and-listener
 * variant, which returns the created dialog without showing it; the caller must call show.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the app's plain message dialogs: a message and one OK button.
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    public static AlertDialog createMessageDialog(Context context, int messageId, boolean cancelable) {
        return createMessageDialog(context, context.getString(messageId), null, cancelable);
    }

    public static AlertDialog createMessageDialog(Context context, int messageId, DialogInterface.OnClickListener okListener, boolean cancelable) {
        return createMessageDialog(context, context.getString(messageId), okListener, cancelable);
    }

    public static AlertDialog createMessageDialog(Context context, String message, boolean cancelable) {
        return createMessageDialog(context, message, null, cancelable);
    }

    /**
     * The OK button only closes the dialog unless a listener is given.
     */
    public static AlertDialog createMessageDialog(Context context, String message, DialogInterface.OnClickListener okListener, boolean cancelable) {
        // A null listener still lets the button close the dialog; cancelable false leaves the
        // dialog open on the back key and on outside touches until OK is pressed.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setCancelable(cancelable)
                .create();
    }
}
