/*
 * Shows a progress dialog for importing the list of LocalVideo items passed in the arguments under
 * ARG_VIDEOS, naming the current file and an "n/total" counter. When attached, the host activity
 * is taken as the OnCancelClickedListener, and pressing the cancel button calls its cancel() and
 * then closes the dialog. The caller moves the dialog forward with setProgress, which may run only
 * after onCreateDialog has read the list and found the views.
 */
package com.ixsaza.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.LocalVideo;

import java.io.File;
import java.util.ArrayList;

public class ImportingVideosDialogFragment extends DialogFragment {

    public static final String ARG_VIDEOS = "videos";

    private TextView mVideoNameTv;
    private TextView mVideosCountTv;
    private ProgressBar mPb;

    private Button mCancelBtn;

    private ArrayList<LocalVideo> mVideos;

    private OnCancelClickedListener mOnCancelClickedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the stack trace is printed and the
            // listener stays null, so the cancel button then does nothing, not even dismiss.
            mOnCancelClickedListener = (OnCancelClickedListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The list must be non-empty, because index 0 is read below to fill the first label.
        mVideos = getArguments().getParcelableArrayList(ARG_VIDEOS);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.importing_videos));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_importing_videos, null);
        mVideoNameTv = (TextView) v.findViewById(R.id.importing_videos_name_tv);
        mVideosCountTv = (TextView) v.findViewById(R.id.importing_videos_count_tv);

        mPb = (ProgressBar) v.findViewById(R.id.importing_videos_pb);
        mCancelBtn = (Button) v.findViewById(R.id.importing_videos_cancel_btn);

        File file = new File(mVideos.get(0).getPath());
        mVideoNameTv.setText(getString(R.string.current_import) + ":" + file.getName());
        mVideosCountTv.setText(String.format("%d/%d", 1, mVideos.size()));
        // The bar maximum is the item count, so the bar goes up by one per imported file.
        mPb.setMax(mVideos.size());
        mPb.setProgress(0);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCancelClickedListener != null) {
                    mOnCancelClickedListener.cancel();
                    dismiss();
                }
            }
        });
        dialog.setView(v);
        // Back and outside touches cannot close the dialog, so the cancel button is the only way
        // to close it from the UI.
        dialog.setCancelable(false);
        AlertDialog d = dialog.create();

        return d;

    }

    /**
     * Takes the zero-based index of the file now being imported: with three videos, setProgress(1)
     * shows the second file name, "2/3" and a bar at 2 of 3; an index equal to the size leaves
     * both labels unchanged and only sets the bar.
     */
    public void setProgress(int progress) {

        if (progress < mVideos.size()) {
            File file = new File(mVideos.get(progress).getPath());
            mVideoNameTv.setText(getString(R.string.current_import) + ":" + file.getName());
            mVideosCountTv.setText(String.format("%d/%d", progress + 1, mVideos.size()));
        }
        mPb.setProgress(progress + 1);

    }

    public interface OnCancelClickedListener {
        public void cancel();
    }


}
