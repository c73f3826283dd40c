/*
 * Shows a one-button confirmation dialog whose content is an inflated layout placed inside an
 * AlertDialog. Callers create it with newInstance and then set the title, message and finish flag
 * through the setters. These values live only in plain fields and are read once in onCreateDialog,
 * so they must be set before the dialog is built. Pressing OK dismisses the dialog and, when the
 * flag is set, also finishes the host activity.
 */
package com.quaravex.android.app.music.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

public class PackagePurchaseDialogFragment extends DialogFragment {
    
    private String title, message;
    private boolean finishOnConfirm;
    
    public static PackagePurchaseDialogFragment newInstance() {
        return new PackagePurchaseDialogFragment();
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setFinishOnConfirm(boolean finishOnConfirm) {
        this.finishOnConfirm = finishOnConfirm;
    }
    
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_fragment_package_purchase_confirmation, null, false);
        
        // A null title keeps whatever text the layout already defines; the same applies to the
        // message below.
        if (title != null) {
            ((CustomFontTextView) rootView.findViewById(R.id.title)).setText(title);
        }
        if (message != null) {
            ((CustomFontTextView) rootView.findViewById(R.id.message)).setText(message);
        }
        
        // Dismissal happens on every click; finishing the host activity follows only when
        // finishOnConfirm was true at the time of the click.
        rootView.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                PackagePurchaseDialogFragment.this.dismiss();
                if (finishOnConfirm) {
                    PackagePurchaseDialogFragment.this.getActivity().finish();
                }
            }
        });
        
        // The builder adds no buttons of its own, so confirmation comes only from the layout's
        // okButton.
        return
                new AlertDialog.Builder(getActivity()).setView(rootView).create();
    }
}
