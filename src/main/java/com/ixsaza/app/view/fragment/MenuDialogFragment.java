package com.ixsaza.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;

/**
 * Lists the strings from ARG_DATA, under an optional ARG_TITLE. The chosen index goes to the parent
 * fragment, else the host activity, if it implements SelectionListener; either way the dialog then dismisses.
 */
public class MenuDialogFragment extends DialogFragment {
	public static final String ARG_TITLE = "title";
	public static final String ARG_DATA = "items";

	/** Implemented by the activity that launches the dialog to receive the selected item.
	 */
	public interface SelectionListener {
		void selectItem(MenuDialogFragment dialog, int which);
	}

	private SelectionListener mSelectionListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement SelectionListener is only logged, and clicks then
			// just dismiss.
			// A parent fragment that listens (VideoCommentFragment shows it as a child) comes first.
			mSelectionListener = (SelectionListener) (getParentFragment() instanceof SelectionListener ? getParentFragment() : activity);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}


	OnClickListener selectItemListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mSelectionListener != null) {
				mSelectionListener.selectItem(MenuDialogFragment.this, which);
			}
			dialog.dismiss();
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		String title = bundle.getString(ARG_TITLE);
		String[] choiceItems = bundle.getStringArray(ARG_DATA);
		if (title != null) dialog.setTitle(title);
		dialog.setItems(choiceItems, selectItemListener);
		AlertDialog alertDialog = dialog.create();
		// With no title, the title area is removed before the dialog is shown.
		if (title == null) alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return alertDialog;
	}
}
