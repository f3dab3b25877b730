/*
 * Full-screen activity in which CameraFragment and CameraPreviewFragment take turns inside the
 * framelayout_container view. A successful capture swaps in the preview for the saved file, and
 * retake swaps back to a new camera fragment. Done returns the path as RESULT_OK under the key
 * from the "imagePath" string resource, then finishes. Capture failures are shown in an
 * ErrorDialog.
 */
package com.mivavik.plugins.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.mivavik.plugins.camera.camera2.ErrorDialog;

public class CustomCameraActivity extends FragmentActivity implements CameraFragment.OnCameraFragmentInteractionListener, CameraPreviewFragment.OnCameraPreviewFragmentInteractionListener, ActivityCompat.OnRequestPermissionsResultCallback {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Remove window title bar
        setFullScreenWindow();

        setContentView(Utility.getAppResource(this, "activity_custom_camera", "layout"));

        // On recreation the fragment manager restores the current fragment, so adding one here
        // would replace a restored preview with a fresh camera.
        if (savedInstanceState == null)
            addCameraFragment();
    }

    /**
     * Set full window size
     */
    private void setFullScreenWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void addCameraFragment() {
        int frameLayoutResourceId = Utility.getAppResource(this, "framelayout_container", "id");
        CameraFragment fragment = CameraFragment.newInstance();
        // replace removes whichever fragment is in the container, so only one screen is active at
        // a time.
        getSupportFragmentManager().beginTransaction().replace(frameLayoutResourceId, fragment).commit();
    }

    private void addCameraPreviewFragment(String path) {
        int frameLayoutResourceId = Utility.getAppResource(this, "framelayout_container", "id");
        getSupportFragmentManager().beginTransaction().replace(frameLayoutResourceId, CameraPreviewFragment.newInstance(path)).commit();
    }

    @Override
    public void onCameraImageSucces(String filePath) {
        addCameraPreviewFragment(filePath);
    }

    @Override
    public void onCameraImageFailure(String error) {
        int cameraPreviewResourceId = Utility.getAppResource(this, "camera_preview", "id");
        ErrorDialog.newInstance(error).show(getSupportFragmentManager(),
                getString(cameraPreviewResourceId));
    }

    @Override
    public void onCameraPreviewDoneClick(String imagePath) {
        Intent resultIntent = new Intent();
        int resourceId = Utility.getAppResource(this, "imagePath", "string");
        resultIntent.putExtra(getString(resourceId), imagePath);
        // The Camera plugin reads this result in onActivityResult using the same key.
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onCameraPreviewRetakeClick() {
        addCameraFragment();
    }
}
