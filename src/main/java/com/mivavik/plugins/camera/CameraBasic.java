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

    /**
     * Opens the camera, or gives null when it is in use or absent.
     */
    public Camera getCameraInstance() {
        try {
            return Camera.open();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Focuses continuously for pictures where the camera supports it.
     */
    public void setAutoFocus(Camera camera) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
    }

    /**
     * JPEG callback: saves the picture and reports its path.
     */
    public Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new CameraUtility().saveImage(mActivity, data, mListener);
        }
    };
}
