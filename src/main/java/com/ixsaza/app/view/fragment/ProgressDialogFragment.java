package com.ixsaza.app.view.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinning progress dialog showing the "message" argument, for waits the user can't skip.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static final String ARG_MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Bundle args = getArguments();
        if (args != null) {
            dialog.setMessage(args.getString(ARG_MESSAGE));
        }
        return dialog;
    }
}
