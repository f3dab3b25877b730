/*
 * Cordova plugin that, on the "capture" action, makes sure the CAMERA permission is held, opens
 * CustomCameraActivity for a result, and returns the picture to JavaScript as a Base64 PNG string.
 * execute stores the CallbackContext in a field that every later step answers through, so only the
 * latest call gets a reply. When the permission is missing, the request is sent with code 0, and
 * onRequestPermissionResult resumes with capture once it is granted. The returned file path is
 * decoded to a bitmap and encoded off the UI thread by ConvertBase64, which then reports success.
 */
package com.mivavik.plugins.camera;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Camera extends CordovaPlugin {
    private static final String LOG_TAG = "ImageCapture";
    public static final int REQUEST_CODE = 101;
    /**
     * Callback of the latest execute call. It is replaced on each call and by
     * onRestoreStateForActivityResult, and is read by the permission, result and encoding steps.
     */
    private CallbackContext callbackContext;
    private static final String CAPTURE = "capture";
    private String[] permissions = {Manifest.permission.CAMERA};

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean result = true;
        // Stored before the action check so that the asynchronous replies from the permission and
        // activity-result paths reach this call.
        this.callbackContext = callbackContext;

        try {
            int _imageWidth = args.getInt(0);
            int _imageHeight = args.getInt(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (action.equals(CAPTURE)) {
            // Without the permission the capture is deferred: request code 0 is matched in
            // onRequestPermissionResult, which then calls capture.
            if (!this.hasPermisssion()) {
                this.requestPermissions(0);
            } else {
                capture();
            }
        } else {
            // Returning false tells Cordova the action is unknown.
            result = false;
        }
        return result;
    }


    public void capture() {
        final Camera camera = this;
        // The launch is posted to Cordova's thread pool, so execute returns before the activity
        // starts. startActivityForResult registers this plugin to receive onActivityResult for
        // REQUEST_CODE.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Intent intent = new Intent(camera.cordova.getActivity().getBaseContext(),
                        CustomCameraActivity.class);
                // Setting the package keeps the explicit intent resolved inside this app.
                intent.setPackage(camera.cordova.getActivity().getApplicationContext().getPackageName());
                camera.cordova.startActivityForResult(camera, intent, REQUEST_CODE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && this.callbackContext != null) {
            if (resultCode == Activity.RESULT_OK) {
                int resourceId = Utility.getAppResource(cordova.getActivity(), "imagePath", "string");
                // The extra key is the text of the "imagePath" string resource, the same key
                // CustomCameraActivity writes the path under.
                String filePath = data.getStringExtra(cordova.getActivity().getString(resourceId));
                Bitmap bitmap = new CameraUtility().getBitmapFromFilePath(filePath);
                new ConvertBase64(bitmap).execute();
            } else if (resultCode != Activity.RESULT_CANCELED) {
                this.callbackContext.error("Unexpected error");
            }
        }
    }

    private class ConvertBase64 extends AsyncTask<Void, Void, String> {
        private Bitmap bitmap;
        /**
         * Created when the task is constructed, which happens on the UI thread in
         * onActivityResult.
         */
        private ProgressDialog progressDialog = new ProgressDialog(cordova.getActivity());

        public ConvertBase64(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            int resourceId = Utility.getAppResource(cordova.getActivity(), "wait", "string");
            this.progressDialog.setMessage(cordova.getActivity().getString(resourceId));
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when the bitmap could not be decoded, and that null is still passed to
            // success.
            String encodedImage = null;
            if (this.bitmap != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the encoder ignores the quality value 100.
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // Base64.DEFAULT wraps the output with line breaks, so the string sent to
                // JavaScript can contain newlines.
                encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
            return encodedImage;
        }

        @Override
        protected void onPostExecute(String encodedImage) {
            super.onPostExecute(encodedImage);
            // Runs on the UI thread after doInBackground, closing the non-cancelable spinner
            // before replying.
            this.progressDialog.dismiss();
            callbackContext.success(encodedImage);
        }
    }

    public boolean hasPermisssion() {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // A single denial fails the whole request with ILLEGAL_ACCESS_EXCEPTION, and no capture is
        // started.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                Log.d(LOG_TAG, "Permission Denied!");
                PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                this.callbackContext.sendPluginResult(result);
                return;
            }
        }
        // Only code 0, the one execute uses, leads to capture.
        switch (requestCode) {
            case 0:
                capture();
                break;
        }
    }

    /**
     * Cordova calls this when the activity was recreated while waiting for a result, so
     * onActivityResult still has a callback to reply through.
     */
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }
}
