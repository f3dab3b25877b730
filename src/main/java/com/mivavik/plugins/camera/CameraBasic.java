/*
 * Wraps the old android.hardware.Camera API: getCameraInstance opens the default camera,
 * setAutoFocus switches it to continuous picture focus where offered, and mPicture passes the JPEG
 * bytes of a taken picture to CameraUtility.saveImage, which reports to the listener given at
 * construction.
 */
package com.mivavik.plugins.camera;

import android.app.Activity;
import android.hardware.Camera;

/**
 * Opens and sets up android.hardware.Camera for CameraAPI and saves the pictures it takes.
 */
public class CameraBasic {
    private Activity mActivity;
    private ImageCaptureListener mListener;

    public CameraBasic(Activity activity, ImageCaptureListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public Camera getCameraInstance() {
        try {
            return Camera.open();
        } catch (RuntimeException e) {
            // Any RuntimeException from Camera.open, such as the camera being in use, yields null,
            // so callers must check before use.
            return null;
        }
    }

    public void setAutoFocus(Camera camera) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Parameters are written back only when the mode is supported; otherwise the camera keeps
        // its current focus mode.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
    }

    public Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new CameraUtility().saveImage(mActivity, data, mListener);
        }
    };
}
