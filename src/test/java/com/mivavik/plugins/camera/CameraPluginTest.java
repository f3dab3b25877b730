/*
 * Boots a CordovaActivity, loads a page, and gets the bridge secret and the _cordovaNative
 * interface; exec then sends plugin calls and answer reads the queued callback messages. Capture
 * tests grant or withhold CAMERA, wait for the CustomCameraActivity start, feed back a result
 * intent and check what is queued for callback Camera1.
 */
package com.mivavik.plugins.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Calls the plugin as cordova.js does, through the bridge of a stock CordovaActivity. */
@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {
    private static final String PAGE = "file:///android_asset/www/index.html";
    private CordovaActivity host;
    private ExposedJsApi bridge;
    /**
     * The number the gap_init prompt returns; every exec and retrieveJsMessages call passes it.
     */
    private int secret;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        host.loadUrl(PAGE);
        WebView webView = host.findViewById(100);
        ShadowWebView shadowWebView = shadowOf(webView);
        JsPromptResult result = new JsPromptResult(r -> { });
        // Answering the gap_init prompt as cordova.js would makes the bridge hand out its secret
        // in the prompt result.
        shadowWebView.getWebChromeClient().onJsPrompt(webView, PAGE, "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowWebView.getJavascriptInterface("_cordovaNative");
    }

    private String exec(String action, String args) throws Exception {
        // Camera1 is the callback id, which reappears in every answer checked below.
        return bridge.exec(secret, "Camera", action, "Camera1", args);
    }

    private String answer() throws Exception {
        // Idling the main looper first lets results posted there reach the message queue before it
        // is read.
        shadowOf(host.getMainLooper()).idle();
        return bridge.retrieveJsMessages(secret, false);
    }

    /** Waits for CustomCameraActivity, which capture starts from Cordova's thread pool. */
    private IntentForResult startedCamera() throws Exception {
        IntentForResult started = null;
        // Polls every 10 ms for up to 500 rounds, about five seconds.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(host).getNextStartedActivityForResult();
        }
        assertEquals(CustomCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(host.getPackageName(), started.intent.getPackage());
        assertEquals(Camera.REQUEST_CODE, started.requestCode);
        return started;
    }

    @Test
    public void captureAnswersWithThePictureAsBase64Png() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        exec("capture", "[640,480]");
        IntentForResult started = startedCamera();
        File picture = new File(host.getCacheDir(), "picture.jpg");
        try (FileOutputStream output = new FileOutputStream(picture)) {
            // A 40x30 JPEG is written to the cache, and its path goes back as the imagePath extra,
            // as a finished camera screen returns it.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("imagePath", picture.getPath()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        String answer = null;
        // Polled because the answer is queued later, after the ProgressDialog asserted above.
        for (int i = 0; i < 500 && answer == null; i++) {
            Thread.sleep(10);
            answer = answer();
        }
        // The success message starts with S01 and the callback id; the Base64 after the s type
        // marker is decoded, and bytes 1 to 3 of any PNG spell PNG.
        String prefix = "S01 Camera1 s";
        byte[] png = Base64.decode(answer.substring(answer.indexOf(prefix) + prefix.length()), Base64.DEFAULT);
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
    }

    /** Calls capture without CAMERA and answers Android's permission request. */
    private void captureAnsweringPermission(int grantResult) throws Exception {
        exec("capture", "[640,480]");
        PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Taking the permission screen's start off the queue leaves startedCamera to see only the
        // camera screen's start.
        shadowOf(host).getNextStartedActivityForResult(); // Android's own permission screen
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grantResult});
    }

    @Test
    public void withoutCameraPermissionAGrantGoesOnToCapture() throws Exception {
        captureAnsweringPermission(PackageManager.PERMISSION_GRANTED);
        startedCamera();
    }

    @Test
    public void withoutCameraPermissionADenialAnswersIllegalAccess() throws Exception {
        captureAnsweringPermission(PackageManager.PERMISSION_DENIED);
        // The leading 27 counts the characters after the space: F03 (3), space, Camera1 (7),
        // space, and sIllegal access (15).
        assertEquals("27 F03 Camera1 sIllegal access", answer());
    }

    @Test
    public void otherResultsAndActions() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        exec("capture", "[]");
        // A cancelled camera screen queues no answer, so answer returns null.
        shadowOf(host).receiveResult(startedCamera().intent, Activity.RESULT_CANCELED, null);
        assertNull(answer());
        exec("capture", "[640,480]");
        shadowOf(host).receiveResult(startedCamera().intent, Activity.RESULT_FIRST_USER, null);
        // RESULT_FIRST_USER is neither OK nor cancel and gets the F09 failure; 29 again counts the
        // characters after the space.
        assertEquals("29 F09 Camera1 sUnexpected error", answer());

        // An unknown action is answered synchronously in exec's return value.
        assertEquals("27 F07 Camera1 sInvalid action", exec("record", "[]"));
    }
}
