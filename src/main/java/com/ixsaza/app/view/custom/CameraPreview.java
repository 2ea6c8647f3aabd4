package com.ixsaza.app.view.custom;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;


/**
 * Shows a camera's preview. The view owns the camera it is given: the preview starts when its
 * surface appears, and the camera is released when the surface goes (the view is removed).
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public enum LayoutMode {
        /** The whole picture fits inside the parent, with blank bands where the ratios differ. */
        FitToParent,
        /** The picture covers the parent, cropped where the ratios differ. */
        NoBlank
    }

    private Camera mCamera;
    private final LayoutMode mLayoutMode;
    private final int mCameraId;

    /**
     * Opens the front camera when front is true (the back one if there is no front one), else the
     * back one; null when no camera can be opened.
     */
    public static Camera getCameraInstance(boolean front) {
        try {
            int id = findCamera(front);
            return id >= 0 ? Camera.open(id) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int findCamera(boolean front) {
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) return i;
        }
        return count > 0 ? 0 : -1;
    }

    public CameraPreview(Context context, Camera camera, LayoutMode layoutMode) {
        super(context);
        mCamera = camera;
        mLayoutMode = layoutMode;
        mCameraId = findCamera(true);
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCamera.release();
            mCamera = null;
        }
    }

    // Degrees to turn the picture so it stands upright on the screen as it is held now.
    private int getDisplayOrientation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (mCameraId < 0) return 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View parent = (View) getParent();
        int maxWidth = parent != null && parent.getLayoutParams() != null && parent.getLayoutParams().width > 0
                ? parent.getLayoutParams().width : MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = parent != null && parent.getLayoutParams() != null && parent.getLayoutParams().height > 0
                ? parent.getLayoutParams().height : MeasureSpec.getSize(heightMeasureSpec);
        Camera.Size size = null;
        try {
            size = mCamera != null ? mCamera.getParameters().getPreviewSize() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (size == null || maxWidth <= 0 || maxHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The preview comes in landscape; turned upright its sides swap.
        boolean turned = getDisplayOrientation() % 180 != 0;
        float pictureWidth = turned ? size.height : size.width;
        float pictureHeight = turned ? size.width : size.height;
        float widthScale = maxWidth / pictureWidth;
        float heightScale = maxHeight / pictureHeight;
        float scale = mLayoutMode == LayoutMode.FitToParent
                ? Math.min(widthScale, heightScale) : Math.max(widthScale, heightScale);
        setMeasuredDimension((int) (pictureWidth * scale), (int) (pictureHeight * scale));
    }
}
