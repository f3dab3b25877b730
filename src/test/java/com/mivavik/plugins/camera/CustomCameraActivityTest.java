/*
 * Runs CustomCameraActivity under Robolectric with one registered camera2 camera and two shadows
 * that supply what the shadow device lacks: the session marks preview as running and posts a frame
 * for each still capture, and each image hands back the test's JPEG as its one plane. Helpers give
 * the preview its surface, press capture and wait on the main looper until the review fragment
 * shows. The tests cover a full take, recreate, retake and accept, the permission request and its
 * denial paths, and a failure message dialog.
 */
package com.mivavik.plugins.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen as Android runs it, on Robolectric's shadow camera2 device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CustomCameraActivityTest.ShadowDeviceSession.class, CustomCameraActivityTest.ShadowJpegImage.class})
public class CustomCameraActivityTest {
    // Set before the screen captures; every image's plane returns these bytes.
    private static byte[] jpeg;
    // Set by the shadow session and read by idleUntil's polling; volatile keeps the write visible
    // if the session runs on another thread.
    private static volatile boolean previewing;

    /** Stand-in for the device's part that the shadow camera leaves out: preview and still frames. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class ShadowDeviceSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
            previewing = true;
            return 1;
        }

        @Implementation
        protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                // Locking and posting a canvas delivers a frame to each target; Camera2API's still
                // request targets only its ImageReader's surface.
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            return 1;
        }
    }

    /** Stand-in for the device's frame: one plane holding the JPEG bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowJpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // Only getBuffer matters here: Camera2API copies the remaining bytes of plane 0 and
            // never reads the strides.
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return 0; }

                public int getPixelStride() { return 0; }

                public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, running posted main-looper work each
        // round; the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int id(String name) {
        return Utility.getAppResource(RuntimeEnvironment.getApplication(), name, "id");
    }

    private static Fragment shown(CustomCameraActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(id("framelayout_container"));
    }

    // Granted before setup runs the activity's lifecycle, so the permission is in place from its
    // first check.
    private static ActivityController<CustomCameraActivity> cameraScreen(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        return Robolectric.buildActivity(CustomCameraActivity.class).setup();
    }

    /** Gives the preview its surface, as the window does. */
    private static void showPreview(CustomCameraActivity activity) throws Exception {
        // Cleared first so a second call waits for the new session, not the old flag.
        previewing = false;
        // The first child of camera_preview is the SurfaceView Camera2API added in start; calling
        // surfaceCreated by hand makes it open the camera.
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(id("camera_preview"))).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        idleUntil(() -> previewing);
    }

    private static String captureAndReview(CustomCameraActivity activity) throws Exception {
        showPreview(activity);
        activity.findViewById(id("button_capture")).performClick();
        idleUntil(() -> shown(activity) instanceof CameraPreviewFragment);
        ImageView picture = activity.findViewById(id("iv_camera_preview"));
        // Width 4 matches the 4x3 bitmap compressed into jpeg, so the review shows the captured
        // picture.
        assertEquals(4, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // param1 of the review fragment is the saved path, which the first test reads back and
        // compares with jpeg.
        return shown(activity).getArguments().getString("param1");
    }

    @Test
    public void takesAPictureAndReturnsItsPathAfterReview() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A single 640x480 JPEG output becomes the largest size openCamera picks for its reader.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(0x21 /* JPEG's HAL format */, new Size(640, 480)).build());
        Context context = RuntimeEnvironment.getApplication();
        // Registered as 0, it is the only id and thus the first one openCamera takes.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output);
        // A real 4x3 JPEG, so the review can decode it and the saved file can be compared byte for
        // byte.
        jpeg = output.toByteArray();
        ActivityController<CustomCameraActivity> screen = cameraScreen(true);
        assertTrue((screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        captureAndReview(screen.get());
        // The last opened device rejects a new request once the review shows, so the camera was
        // closed by then.
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        // Recreated, e.g. on rotation, the screen keeps the review.
        CustomCameraActivity activity = screen.recreate().get();
        activity.findViewById(id("btn_retake")).performClick();
        idleUntil(() -> shown(activity) instanceof CameraFragment);

        String path = captureAndReview(activity);
        // The second capture's file holds exactly the bytes the shadow image supplied.
        assertArrayEquals(jpeg, Files.readAllBytes(Paths.get(path)));
        activity.findViewById(id("btn_ok")).performClick();
        // OK finishes with RESULT_OK and returns the reviewed path as imagePath.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra("imagePath"));
    }

    private static void click(int button) {
        // Idling before lets the dialog appear; idling after runs what the click posted.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static AlertDialog denyCamera(CustomCameraActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The code seen by the activity is masked to its low eight bits before comparing, so any
        // bits set above them do not matter.
        assertEquals(CameraFragment.REQUEST_CAMERA_PERMISSION, request.requestCode & 0xff);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // After idling, the dialog the denial leads to is the latest alert dialog returned.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void withoutCameraTheScreenAsksForItAndExplainsADenial() throws Exception {
        ActivityController<CustomCameraActivity> screen = cameraScreen(false);
        CustomCameraActivity activity = screen.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // After a first denial the dialog shows the request_permission string.
        assertEquals(activity.getString(Utility.getAppResource(activity, "request_permission", "string")),
                shadowOf(denyCamera(activity)).getMessage());
        // Resumed after the answer, the screen does not ask again.
        screen.pause().resume();
        // The same request object means no new request was made on resume.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // Positive on that dialog finishes the screen.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // After an earlier denial ConfirmationDialog comes first: OK asks again, Cancel closes.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity = cameraScreen(false).get();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(denyCamera(activity).isShowing());
        activity = cameraScreen(false).get();
        // Cancel on the confirmation finishes without asking.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCaptureFailureShowsItsMessage() throws Exception {
        // The fragment shown in the container is called directly with a failure message, and after
        // idling its text must appear in the latest alert dialog.
        CustomCameraActivity activity = cameraScreen(false).get();
        ((CameraFragment) shown(activity)).onImageCaptureFailure("Camera error 4");
        idle();
        assertEquals("Camera error 4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
