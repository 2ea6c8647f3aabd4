/*
 * Lists share platforms in a grid dialog and reports the tapped one, with the video from the
 * fragment arguments, to the host activity. Platforms are built from two parallel string-array
 * resources, a name and a drawable name at each index, and added to the grid's adapter after it is
 * attached. A tap notifies the listener if one is set and then always closes the dialog.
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
import android.widget.AdapterView;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.ShareToPlatformsGridAdapter;
import com.ixsaza.app.model.SocialPlatform;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.view.custom.WrapHeightGridView;

public class ShareToDialogFragment extends DialogFragment {

    /**
     * Argument key for a Parcelable Video that is handed back with the chosen platform.
     */
    public static final String ARG_VIDEO = "video";

    private OnItemClickListener mOnItemClickListener;

    private WrapHeightGridView mShareToWhgv;

    private Video mVideo;

    public interface OnItemClickListener {
        public void onClick(int position, SocialPlatform platform, Video video);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement the interface the listener stays null, which the item
            // click checks.
            mOnItemClickListener = (OnItemClickListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private ShareToPlatformsGridAdapter mShareToPlatformsGridAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mVideo = getArguments().getParcelable(ARG_VIDEO);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.share_to));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_share_to, null);
        mShareToWhgv = (WrapHeightGridView) view.findViewById(R.id.dialog_share_to_whgv);
        mShareToWhgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The platform is fetched from the adapter by the clicked grid position.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onClick(position,
                            mShareToPlatformsGridAdapter.getItem(position), mVideo);
                }
                // Runs even without a listener, so any tap closes the dialog.
                dismiss();
            }
        });
        // The adapter must exist before setPlatforms runs, because that method adds to it.
        mShareToPlatformsGridAdapter = new ShareToPlatformsGridAdapter(getActivity());
        mShareToWhgv.setAdapter(mShareToPlatformsGridAdapter);

        dialog.setView(view);
        setPlatforms();
        return dialog.create();
    }

    /**
     * Pairs index i of the names array with index i of the drawable-names array, so the second
     * array must be at least as long as the first or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setPlatforms() {
        String[] names = getResources().getStringArray(R.array.share_platform_names);
        String[] drawableNames = getResources().getStringArray(R.array.share_platform_drawable_names);
        for (int i = 0; i < names.length; i++) {
            SocialPlatform platform = new SocialPlatform();
            platform.setName(names[i]);
            platform.setDrawableName(drawableNames[i]);
            mShareToPlatformsGridAdapter.add(platform);
        }
    }
}
