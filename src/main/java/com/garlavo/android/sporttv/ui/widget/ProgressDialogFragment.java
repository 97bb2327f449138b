/*
 * A DialogFragment that shows an indeterminate spinner, with its message passed through the
 * arguments bundle so it is still there when the fragment is recreated.
 */
package com.garlavo.android.sporttv.ui.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    public static final String PROGRESSDIALOG_KEY_MESSAGE = "progressdialog_message";

    /**
     * Use this factory rather than the constructor, because onCreateDialog reads the message from
     * these arguments and needs them to be set.
     */
    public static DialogFragment newInstance(final String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PROGRESSDIALOG_KEY_MESSAGE, message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Indeterminate, so no progress value is shown, only the spinner.
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(getArguments().getString(PROGRESSDIALOG_KEY_MESSAGE));
        return dialog;
    }
}
