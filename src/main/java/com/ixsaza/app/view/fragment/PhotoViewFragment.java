/*
 * Shows one photo full screen with zoom support and finishes the host activity on a tap. The photo
 * and a type number come from the arguments; the type picks the server prefix for network photos.
 * In onActivityCreated, up to two loads target the same view: a local thumbnail first, then either
 * the local original, if it has a path, or the network original. The progress bar is hidden when
 * whichever load carries a listener completes, fails or is cancelled.
 */
package com.ixsaza.app.view.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Photo;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewFragment extends Fragment {
	private static final String ARG_PHOTO = "photo";

	/**
	 * Chooses the network prefix: 0 and 1 map to two hosts, and any other value leaves the prefix
	 * empty so getUrl is used as it stands.
	 */
	private int mType;
	private Photo mPhoto;

	private PhotoView mPhotoView;
	private ProgressBar mProgressBar;
	private DisplayImageOptions mOptions;

	public PhotoViewFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment PhotoViewFragment.
	 */
	public static PhotoViewFragment newInstance(Photo photo, int type) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PHOTO, photo);
		args.putInt("type", type);
        fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mPhoto = bundle.getParcelable(ARG_PHOTO);
			mType = bundle.getInt("type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_photo_view, container, false);
		mPhotoView = (PhotoView) rootView.findViewById(R.id.photo_view_pv);
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.photo_view_pb);

		// Black shows while loading, for an empty URI and on failure; images are cached in memory
		// and on disk and rotated by their EXIF orientation.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.black)
				.showImageForEmptyUri(android.R.color.black)
				.showImageOnFail(android.R.color.black)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPhotoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				// Any tap on the photo closes the whole viewer activity.
				getActivity().finish();
			}
		});

		//缩略图
		if (mPhoto.getThumbPath() != null) {
			// With no original to load, the thumbnail is the final image, so this load gets the
			// listener that hides the progress bar and toasts on failure.
			if (mPhoto.getUrl() == null && mPhoto.getOriginalPath() == null) {
				ImageLoader.getInstance().displayImage("file://" + mPhoto.getThumbPath(), mPhotoView,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								mProgressBar.setVisibility(View.GONE);
								Toast.makeText(getActivity(), R.string.load_photo_failed, Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								mProgressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								mProgressBar.setVisibility(View.GONE);
							}
						});
			} else {
				// Without options or a listener, the loader's default options apply, and the
				// progress bar stays up until the original finishes loading.
				ImageLoader.getInstance().displayImage("file://" + mPhoto.getThumbPath(), mPhotoView);
			}
		}

		//网络原图
		if (mPhoto.getUrl() != null && mPhoto.getOriginalPath() == null) {
			// Reached only when there is no local original, so a local file always takes priority
			// over the network copy. Type 0 prepends the first host and type 1 the second host
			// with its port.
			String prefix = "";
			switch (mType) {
				case 0:
					prefix = "http://www.photos.example";
					break;
				case 1:
					prefix = "http://msg.photos.example:889";
					break;
			}

			// The bar hides on completion, failure or cancel, and a failure also shows a toast.
			ImageLoader.getInstance().displayImage(prefix + mPhoto.getUrl(), mPhotoView, mOptions,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							mProgressBar.setVisibility(View.GONE);
							Toast.makeText(getActivity(), R.string.load_photo_failed, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							mProgressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							mProgressBar.setVisibility(View.GONE);
						}
					});
		}

		//本地原图
		if (mPhoto.getOriginalPath() != null) {
			// The local original is loaded from its file path into the same view, replacing the
			// thumbnail shown before it.
			ImageLoader.getInstance().displayImage("file://" + mPhoto.getOriginalPath(), mPhotoView, mOptions,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							mProgressBar.setVisibility(View.GONE);
							Toast.makeText(getActivity(), R.string.load_photo_failed, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							mProgressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							mProgressBar.setVisibility(View.GONE);
						}
					});
		}
	}
}
