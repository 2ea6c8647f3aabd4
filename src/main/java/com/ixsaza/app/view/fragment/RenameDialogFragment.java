/*
 * Shows a rename dialog for one stored record, prefilled with the record file's name without its
 * extension; the record id and file path come from the fragment arguments. The OK handler checks
 * the trimmed input in a fixed order: unchanged name, filename validity, existing record name,
 * then existing target path. The first check that fails shows a toast and leaves the dialog open.
 * Only when every check passes does it dismiss and hand the id and new name to the host activity,
 * which carries out the rename.
 */
package com.ixsaza.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.ValidUtil;

import java.io.File;

public class RenameDialogFragment extends DialogFragment {

    /**
     * Argument key for the file's full path; the record id is read under the literal key "id".
     */
    public static final String ARG_PATH = "path";

    public interface OnRenameClickedListener {
        public void rename(long id, String name);
    }

    /**
     * Set from the host activity in onAttach; stays null if the activity does not implement the
     * interface.
     */
    private OnRenameClickedListener mOnRenameClickedListener;

    private EditText mNameEt;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mOnRenameClickedListener = (OnRenameClickedListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        final long id = bundle.getLong("id");
        final String path = bundle.getString(ARG_PATH);
        final File f = new File(path);
        // The name shown and compared later has its extension removed, so the user edits only the
        // base name.
        final String name = FileUtils.getNameWithoutExtension(f.getName());

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.rename));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_rename, null);
        mNameEt = (EditText) view.findViewById(R.id.dialog_rename_name_et);
        mNameEt.setText(name);
        // Selects the whole prefilled name, so typing replaces it outright.
        mNameEt.setSelection(0, name.length());

        view.findViewById(R.id.dialog_rename_ok_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimmed, so adding spaces around the old name still counts as no change.
                final String newName = mNameEt.getText().toString().trim();
                final String newPath = FileUtils.replacePathWithName(path, newName);

                LogUtil.log(Log.ERROR, "=========", name);
                LogUtil.log(Log.ERROR, "=========", path);
                LogUtil.log(Log.ERROR, "=========", newName);
                LogUtil.log(Log.ERROR, "=========", newPath);

                if (name.equals(newName)) {
                    Toast.makeText(getActivity(), R.string.file_name_not_change, Toast.LENGTH_SHORT).show();
                } else if (ValidUtil.isFileNameValid(getActivity(), newName) != null) {
                    Toast.makeText(getActivity(), ValidUtil.isFileNameValid(getActivity(), newName), Toast.LENGTH_SHORT).show();
                } else if (DaoFactory.getRecordDao(getActivity()).isRecordNameExist(newName)) {
                    Toast.makeText(getActivity(), R.string.record_name_exist, Toast.LENGTH_SHORT).show();
                } else if (DaoFactory.getRecordDao(getActivity()).isRecordExist(newPath)) {
                    Toast.makeText(getActivity(), R.string.file_name_exist, Toast.LENGTH_SHORT).show();
                } else {
                    // Dismisses before the callback, and passes the id taken from the arguments,
                    // not anything read from the view.
                    dismiss();
                    mOnRenameClickedListener.rename(id, newName);
                }
            }
        });

        view.findViewById(R.id.dialog_rename_cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.setView(view);

        final AlertDialog dialog2 = dialog.create();

        // Asks for the soft keyboard to be visible when the window opens, so the selected name can
        // be typed over at once.
        dialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog2;
    }
}
