/*
 * Builds a generic alert dialog whose title, message and up to three button labels all come from
 * the fragment arguments; a button is added only when its label is present. Every button click
 * goes to the host activity with this fragment, the dialog, the button constant and a
 * caller-supplied position. That lets one host serve several such dialogs and tell them apart.
 */
package com.ixsaza.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SimpleDialogFragment extends DialogFragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "message";

    /**
     * A caller-chosen value echoed back on every click, for example the list row the dialog is
     * about.
     */
    public static final String ARG_POSITION = "position";
    public static final String ARG_POSITIVE = "positive";
    public static final String ARG_NEGATIVE = "negative";
    public static final String ARG_NEUTRAL = "neutral";


    // Use this instance of the interface to deliver action events
    private OnDialogButtonClickedListener mOnDialogButtonClickedListener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface OnDialogButtonClickedListener {
        /**
         * which is the AlertDialog button constant (BUTTON_POSITIVE, BUTTON_NEGATIVE or
         * BUTTON_NEUTRAL); position is the ARG_POSITION argument, or -1 if it was not set.
         */
        public void onClicked(SimpleDialogFragment dialogFragment, DialogInterface dialog, int which, int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface leaves the listener null; the click
            // handlers then do nothing beyond the dialog's own dismissal.
            mOnDialogButtonClickedListener = (OnDialogButtonClickedListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(bundle.getString(ARG_TITLE));
        dialog.setMessage(bundle.getString(ARG_MESSAGE));

        // Falls back to -1 when the caller supplied no position.
        final int position = bundle.getInt(ARG_POSITION, -1);

        final String positive = bundle.getString(ARG_POSITIVE);
        // A null label means no positive button; with no labels at all the dialog has no buttons.
        if (positive != null) {
            dialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mOnDialogButtonClickedListener != null) {
                        mOnDialogButtonClickedListener.onClicked(SimpleDialogFragment.this, dialog, which, position);
                    }
                }
            });
        }
        // Same rule as the positive button: a missing label omits the negative button.
        final String negative = bundle.getString(ARG_NEGATIVE);
        if (negative != null) {
            dialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mOnDialogButtonClickedListener != null) {
                        mOnDialogButtonClickedListener.onClicked(SimpleDialogFragment.this, dialog, which, position);
                    }
                }
            });
        }
        // A missing label omits the neutral button.
        final String neutral = bundle.getString(ARG_NEUTRAL);
        if (neutral != null) {
            dialog.setNeutralButton(neutral, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mOnDialogButtonClickedListener != null) {
                        mOnDialogButtonClickedListener.onClicked(SimpleDialogFragment.this, dialog, which, position);
                    }
                }
            });
        }

        return dialog.create();
    }
}
