/*
 * Camera backend on the legacy android.hardware.Camera API that inflates the camera_preview layout
 * into the given root. init must run before start and takePicture: it creates the CameraBasic
 * helper, opens the camera and sets autofocus, and start then hands that camera to a new
 * CameraPreview. Captured data goes to CameraBasic's picture callback, and stop releases the
 * camera.
 */
package com.mivavik.plugins.camera;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CameraAPI implements CameraView {

    private android.hardware.Camera mCamera;
    private CameraPreview mPreview;
    private ImageCaptureListener mListener;
    private Activity mActivity;
    private CameraBasic cameraBasic;

    private View mView;

    public CameraAPI() {

    }

    public CameraAPI(Context context, ViewGroup root, ImageCaptureListener listener) {
        mActivity = (Activity) context;
        mListener = listener;
        int cameraPreviewResourceId = Utility.getAppResource(mActivity, "camera_preview", "layout");
        mView = View.inflate(context, cameraPreviewResourceId, root);
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            // Cleared so that a second stop does nothing.
            mCamera = null;
        }
    }

    @Override
    public void start() {
        mPreview = new CameraPreview(mActivity, mCamera);
        int idResourceId = Utility.getAppResource(mActivity, "camera_preview", "id");
        FrameLayout preview = mView.findViewById(idResourceId);
        // Clearing the old children keeps a single preview when start runs again after a resume.
        preview.removeAllViews();
        preview.addView(mPreview);
    }

    @Override
    public void takePicture() {
        mCamera.takePicture(null, null, cameraBasic.mPicture);
    }

    @Override
    public void init() {
        cameraBasic = new CameraBasic(mActivity, mListener);
        mCamera = cameraBasic.getCameraInstance();
        cameraBasic.setAutoFocus(mCamera);
    }

    @Override
    public void stop() {
        releaseCamera();
    }
}
