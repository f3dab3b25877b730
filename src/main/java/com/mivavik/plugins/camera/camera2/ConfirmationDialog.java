/*
 * A DialogFragment whose AlertDialog shows the app's request_permission string; OK asks for CAMERA
 * again with CameraFragment.REQUEST_CAMERA_PERMISSION through the fragment in
 * framelayout_container, and Cancel finishes the activity. It relies on the host app providing
 * those resources by name.
 */
package com.mivavik.plugins.camera.camera2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mivavik.plugins.camera.CameraFragment;
import com.mivavik.plugins.camera.Utility;

/**
 * Explains why the camera permission is needed after an earlier denial. OK asks again, Cancel
 * closes the camera screen.
 */
public class ConfirmationDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is looked up by name at run time, so a missing string resource yields id 0.
        int requestPermissionResourceId = Utility.getAppResource(getActivity(), "request_permission", "string");
        return new AlertDialog.Builder(getActivity())
                .setMessage(requestPermissionResourceId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asked through the CameraFragment, so that the answer reaches its
                        // onRequestPermissionsResult.
                        int containerResourceId = Utility.getAppResource(getActivity(), "framelayout_container", "id");
                        // The fragment is found by the container id on each click, so the request
                        // goes to whichever fragment is shown there when OK is pressed.
                        getActivity().getSupportFragmentManager().findFragmentById(containerResourceId)
                                .requestPermissions(new String[]{Manifest.permission.CAMERA},
                                        CameraFragment.REQUEST_CAMERA_PERMISSION);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}
