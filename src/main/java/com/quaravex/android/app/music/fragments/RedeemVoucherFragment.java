/*
 * Shows a voucher redemption dialog and exposes methods that the code driving the redemption calls
 * to update it. The ok button passes the entered code to a new VoucherPresenter along with the
 * host activity, then disables ok and cancel. Results come back through showErrorText,
 * enableButtons or showSuccess. showSuccess swaps the form for a success message and a
 * back-to-shop button. A RedeemListener set before creation is told about creation, cancelling and
 * destruction.
 */
package com.quaravex.android.app.music.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import app.music.presenters.VoucherPresenter;

import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontEditText;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

public class RedeemVoucherFragment extends DialogFragment
{
    /**
     * onCancelled comes from the cancel and back-to-shop buttons; onDismissed comes from
     * onDestroy, so a cancel triggers both, onCancelled first. onDialogCreated comes at the end
     * of onCreateDialog, once the dialog's views exist.
     */
    public static interface RedeemListener
    {
        void onDialogCreated();
        void onCancelled();
        void onDismissed();
    }

    /**
     * Optional; every call on it is null-checked.
     */
    private RedeemListener redeemListener;
    /**
     * The view fields are filled in onCreateDialog. The public methods that use them must only be
     * called after that, or they hit null.
     */
    private CustomFontButton okButton;
    private CustomFontButton cancelButton;
    private CustomFontButton backToShopButton;
    private CustomFontEditText voucherInput;
    private LinearLayout errorContainer;
    private CustomFontTextView successText;

    private CustomFontTextView errorText;

    /**
     * Prefill value, applied only if it is set before onCreateDialog runs.
     */
    private String voucherCode;

    public static RedeemVoucherFragment newInstance()
    {
        return new RedeemVoucherFragment();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Fires on every destruction of the fragment, so it also follows a cancel and any other
        // teardown.
        if (redeemListener != null)
        {
            redeemListener.onDismissed();
        }
    }

    /**
     * Takes a string resource id. The container stays visible until showSuccess hides it.
     */
    public void showErrorText(int errorTextId)
    {
        errorText.setText(errorTextId);
        errorContainer.setVisibility(View.VISIBLE);
    }

    public void disableButtons()
    {
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    public void enableButtons()
    {
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    public boolean isDialogShowing()
    {
        // getDialog() is null until the dialog has been created, so call this only afterwards.
        return getDialog().isShowing();
    }

    public void showErrorContainer()
    {
        errorContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {

        View redeemVoucherDialog = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_fragment_redeem_voucher, null, false);

        okButton = (CustomFontButton) redeemVoucherDialog.findViewById(R.id.okButton);
        cancelButton = (CustomFontButton) redeemVoucherDialog.findViewById(R.id.cancelButton);
        backToShopButton = (CustomFontButton) redeemVoucherDialog.findViewById(R.id.backToShopButton);

        voucherInput = (CustomFontEditText) redeemVoucherDialog.findViewById(R.id.voucherInput);

        errorContainer = (LinearLayout) redeemVoucherDialog.findViewById(R.id.errorMessage);

        successText = (CustomFontTextView) redeemVoucherDialog.findViewById(R.id.successMessage);

        errorText = (CustomFontTextView) redeemVoucherDialog.findViewById(R.id.errorText);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows the error container with whatever errorText currently
                // holds, and sends nothing.
                if(voucherInput.getText().length() == 0)
                {
                    errorContainer.setVisibility(View.VISIBLE);
                    return;
                }

                // The host must be an AbstractActivity, or this cast throws ClassCastException.
                AbstractActivity activity = (AbstractActivity)getActivity();

                VoucherPresenter presenter = new VoucherPresenter();
                presenter.redeemVoucher(voucherInput.getText().toString(), activity);
                // Ok and cancel stay disabled after a request starts until enableButtons runs or
                // showSuccess hides them.
                disableButtons();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(redeemListener != null)
                {
                    redeemListener.onCancelled();
                }
                dismiss();
            }
        });

        backToShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(redeemListener != null)
                {
                    redeemListener.onCancelled();
                }
                dismiss();
            }
        });

        // Applied on each creation, so a recreated dialog shows the code again as long as the
        // field is set.
        if(voucherCode != null)
        {
            voucherInput.setText(voucherCode);
        }

        if(redeemListener != null)
        {
            // Runs before the AlertDialog is built, so the listener can use the view-backed
            // methods but not isDialogShowing.
            redeemListener.onDialogCreated();
        }




        return new AlertDialog.Builder(getActivity())
                .setView(redeemVoucherDialog)
                .create();
    }

    public void setListener(RedeemListener redeemListener) {
        this.redeemListener = redeemListener;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    /**
     * The argument, not the voucherCode field, fills the success text. The resource string is used
     * as a String.format pattern with that code as its single argument. Ok and cancel are hidden,
     * leaving back-to-shop as the only button.
     */
    public void showSuccess(String voucherCode)
    {
        errorContainer.setVisibility(View.GONE);
        voucherInput.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        successText.setText(String.format(MmmsApplication.getInstance().getString(R.string.redeemVoucherDialogFragment_success), voucherCode));
        successText.setVisibility(View.VISIBLE);
        backToShopButton.setVisibility(View.VISIBLE);
    }
}
