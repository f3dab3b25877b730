/*
 * Drives CameraAPI through init, start, takePicture, stop and a second init and start, with two
 * shadows for the camera: one hands a fixed byte array to the jpeg callback at once, the other
 * offers continuous picture focus. The test class is itself the listener: success records the
 * saved path and failure throws, so any reported error fails the test.
 */
package com.mivavik.plugins.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** CameraAPI made as CameraFragment makes it, on Robolectric's shadow android.hardware.Camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraAPITest.ShadowJpegCamera.class, CameraAPITest.ShadowFocusParameters.class})
public class CameraAPITest implements ImageCaptureListener {
    // The exact bytes the saved file must hold.
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private String savedPath;

    /** Stand-in for the camera device: its still is a JPEG, where the shadow hands an empty array. */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(JPEG, null);
        }
    }

    /** Stand-in for the camera device: it offers continuous picture focus. */
    @Implements(Camera.Parameters.class)
    public static class ShadowFocusParameters extends ShadowCamera.ShadowParameters {
        @Implementation
        protected List<String> getSupportedFocusModes() {
            return Collections.singletonList(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    @Override
    public void onImageCaptureSuccess(String fileName) {
        savedPath = fileName;
    }

    @Override
    public void onImageCaptureFailure(String error) {
        throw new AssertionError(error);
    }

    @Test
    public void previewsTakesAndSavesAPictureThenReleasesTheCamera() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        CameraAPI cameraApi = new CameraAPI(activity, root, this);
        cameraApi.init();
        // mCamera is read by reflection to check that init both opened the camera and set
        // continuous picture focus, which the focus shadow makes available.
        Camera camera = ReflectionHelpers.getField(cameraApi, "mCamera");
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());

        cameraApi.start();
        FrameLayout preview = root.findViewById(Utility.getAppResource(activity, "camera_preview", "id"));
        SurfaceHolder holder = ((CameraPreview) preview.getChildAt(0)).getHolder();
        // The fake holder only records callbacks, so surfaceCreated is called by hand, as the
        // window would, to let CameraPreview start the preview.
        for (SurfaceHolder.Callback callback : shadowOf((CameraPreview) preview.getChildAt(0)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());

        cameraApi.takePicture();
        // savedPath is read right away, so the capture, the save and the listener call must all
        // finish inside takePicture on this thread.
        assertArrayEquals(JPEG, Files.readAllBytes(Paths.get(savedPath)));
        cameraApi.stop();
        assertTrue(shadowOf(camera).isReleased());
        cameraApi.init();
        // A second init and start after stop must leave exactly one preview child, not stack a
        // second one.
        cameraApi.start();
        assertEquals(1, preview.getChildCount());
    }
}
