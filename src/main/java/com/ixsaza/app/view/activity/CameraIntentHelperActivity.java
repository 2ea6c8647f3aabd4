package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * Base of the screens that take a photo: startCameraIntent() has the camera app write to a file
 * of ours, then photoUri is set and onPhotoUriFound() runs (onPhotoUriNotFound() when no photo came
 * back); startGalleryIntent() picks an image, which comes back to the subclass as Crop.REQUEST_PICK.
 */
public abstract class CameraIntentHelperActivity extends BaseActivity {

    private static final int REQUEST_CAMERA = 3101;

    protected Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }

    protected void startCameraIntent() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        dir.mkdirs();
        photoUri = Uri.fromFile(new File(dir, System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    protected void startGalleryIntent() {
        Crop.pickImage(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            if (photoUri != null && new File(photoUri.getPath()).exists()) {
                onPhotoUriFound();
            } else {
                onPhotoUriNotFound();
            }
        }
    }

    protected abstract void onPhotoUriFound();

    protected void onPhotoUriNotFound() {
        Toast.makeText(this, R.string.no_camera_photo, Toast.LENGTH_SHORT).show();
    }
}
