/*
 * Runs the camera through camera2: the constructor inflates camera_preview into the root, init
 * starts the background thread that receives camera callbacks, start adds a SurfaceView whose
 * surfaceCreated opens the first camera, and onOpened builds a capture session that streams
 * preview frames. takePicture sends one still capture to an ImageReader sized to the largest JPEG
 * output, and its listener copies the bytes and hands them to CameraUtility.saveImage. Calls must
 * come as init, start, then takePicture; stop closes everything so that init and start can run
 * again.
 */
package com.mivavik.plugins.camera.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivavik.plugins.camera.CameraUtility;
import com.mivavik.plugins.camera.CameraView;
import com.mivavik.plugins.camera.ImageCaptureListener;
import com.mivavik.plugins.camera.Utility;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * CameraView backed by android.hardware.camera2, which CameraFragment uses from Lollipop on.
 */
public class Camera2API implements CameraView {
    private Activity mActivity;
    private ImageCaptureListener mListener;
    private View mView;
    private SurfaceView mPreview;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private ImageReader mImageReader;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;

    public Camera2API(Context context, ViewGroup root, ImageCaptureListener listener) {
        // The context must be an Activity or the cast fails. View.inflate attaches the layout to
        // root and returns root, so mView is the root, searched later for camera_preview.
        mActivity = (Activity) context;
        mListener = listener;
        int cameraPreviewResourceId = Utility.getAppResource(mActivity, "camera_preview", "layout");
        mView = View.inflate(context, cameraPreviewResourceId, root);
    }

    @Override
    public void init() {
        // The camera callbacks and the saving of the picture run on this thread.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    @Override
    public void start() {
        // A second start while a preview exists does nothing until stop clears mPreview.
        if (mPreview != null) {
            return;
        }
        // The camera opens once the preview has a surface to draw on.
        mPreview = new SurfaceView(mActivity);
        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                openCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        int idResourceId = Utility.getAppResource(mActivity, "camera_preview", "id");
        FrameLayout preview = mView.findViewById(idResourceId);
        preview.addView(mPreview);
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Only the first camera id is used.
            String cameraId = manager.getCameraIdList()[0];
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Keeps the JPEG size with the most pixels: between 640x480 (307200) and 320x240
            // (76800) it keeps 640x480.
            Size largest = null;
            for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
                if (largest == null || size.getWidth() * size.getHeight() > largest.getWidth() * largest.getHeight()) {
                    largest = size;
                }
            }
            // With room for one image, a frame must be closed before the next can arrive; the
            // listener closes it right after copying.
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 1);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            // Camera callbacks arrive on mBackgroundHandler, so init must have run before start.
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            mListener.onImageCaptureFailure(e.getMessage());
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Stored before startPreview, which reads mCameraDevice.
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Closes the device through onDisconnected, then reports the error code on the UI
            // thread.
            onDisconnected(camera);
            reportFailure("Camera error " + error);
        }
    };

    private void startPreview() {
        try {
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface surface = mPreview.getHolder().getSurface();
            builder.addTarget(surface);
            // Both the preview surface and the reader's surface join the session now, because a
            // later capture request can only target surfaces the session was created with.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // Setting mSession here is what lets takePicture go ahead; the
                            // repeating request feeds only the preview surface.
                            mSession = session;
                            try {
                                session.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                reportFailure(e.getMessage());
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            reportFailure("Camera configuration failed");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            reportFailure(e.getMessage());
        }
    }

    @Override
    public void takePicture() {
        // Before the session is configured, or after stop, a call does nothing.
        if (mSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            mSession.capture(builder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            mListener.onImageCaptureFailure(e.getMessage());
        }
    }

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The bytes are copied out of plane 0 before close so the reader gets its slot back;
            // saving then runs on the background thread, and saveImage posts the result to the UI
            // thread.
            Image image = reader.acquireLatestImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();
            new CameraUtility().saveImage(mActivity, bytes, mListener);
        }
    };

    /**
     * Failures raised in camera callbacks come on the background thread, so they are posted to the
     * UI thread before reaching the listener.
     */
    private void reportFailure(final String error) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onImageCaptureFailure(error);
            }
        });
    }

    @Override
    public void stop() {
        // Closes session, device and reader in that order and nulls each, so takePicture returns
        // early and a later start builds everything anew.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // Removing the SurfaceView and clearing mPreview lets the next start add a fresh one.
        if (mPreview != null) {
            ((ViewGroup) mPreview.getParent()).removeView(mPreview);
            mPreview = null;
        }
        // quitSafely lets queued callbacks finish and ends the thread, so init must run again to
        // make a new one before the next start.
        mBackgroundThread.quitSafely();
    }
}
