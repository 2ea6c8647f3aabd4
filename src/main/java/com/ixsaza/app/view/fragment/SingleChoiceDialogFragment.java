/*
 * Shows a single-choice list from the string array in the arguments, with one item preselected.
 * Tapping an item reports its index to the host activity and closes the dialog at once, so there
 * is no confirm button.
 */
package com.ixsaza.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SingleChoiceDialogFragment extends DialogFragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_SELECTED = "selected";
    public static final String ARG_DATA = "items";

    public interface SelectionListener {
        public void selectItem(int position);
    }

    private SelectionListener mSelectionListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mSelectionListener = (SelectionListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the fragment; notifies only when a listener was attached, and dismisses in
     * either case.
     */
    DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mSelectionListener != null) {
                mSelectionListener.selectItem(which);
            }
            dialog.dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(bundle.getString(ARG_TITLE));
        String[] items = bundle.getStringArray(ARG_DATA);
        // Defaults to 0 when absent, so the first item is preselected.
        int selected = bundle.getInt(ARG_SELECTED);
        dialog.setSingleChoiceItems(items, selected, selectItemListener);
        return dialog.create();
    }
}
