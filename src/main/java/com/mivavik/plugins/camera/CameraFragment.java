/*
 * Fragment that hosts the live camera screen and drives a CameraView backend through the
 * lifecycle: init on start, start on resume, stop on stop. Devices at Lollipop or later get
 * Camera2API, and older ones get CameraAPI. It asks for the CAMERA permission on resume,
 * remembering a denial so it asks only once. It relays capture results from the backend to the
 * host activity, which must implement OnCameraFragmentInteractionListener.
 */
package com.mivavik.plugins.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivavik.plugins.camera.camera2.Camera2API;
import com.mivavik.plugins.camera.camera2.ConfirmationDialog;
import com.mivavik.plugins.camera.camera2.ErrorDialog;

public class CameraFragment extends Fragment implements ImageCaptureListener {
    private CameraView mCamera;
    private OnCameraFragmentInteractionListener mListener;
    /**
     * Set after a refused request so onResume stops asking; a new fragment instance starts with
     * false.
     */
    private boolean mPermissionDenied;
    private static final String FRAGMENT_DIALOG = "dialog";
    public static final int REQUEST_CAMERA_PERMISSION = 1;

    public CameraFragment() {

    }

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int cameraResourceId = Utility.getAppResource(getActivity(), "fragment_camera", "layout");
        View view = inflater.inflate(cameraResourceId, container, false);
        int layoutResourceId = Utility.getAppResource(getActivity(), "container", "id");
        FrameLayout root = view.findViewById(layoutResourceId);
        // The backend is chosen once per view. Both backends receive this fragment as their
        // ImageCaptureListener, so results come back to onImageCaptureSuccess or
        // onImageCaptureFailure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCamera = new Camera2API(getContext(), root, this);
        } else {
            mCamera = new CameraAPI(getContext(), root, this);
        }

        initListener(view);

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        if (mCamera != null)
            mCamera.init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A grant needs no handling in onRequestPermissionsResult, because this check runs on
        // every resume and starts the camera once the permission is held.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request for camera permission.
            if (!mPermissionDenied)
                requestCameraPermission();
        } else {
            mCamera.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCamera != null)
            mCamera.stop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked here, so a host without the listener fails as soon as the fragment
        // attaches instead of on the first capture.
        if (context instanceof OnCameraFragmentInteractionListener) {
            mListener = (OnCameraFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCameraFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // A length other than 1 also covers an interrupted request, where grantResults is
            // empty.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                mPermissionDenied = true;
                int requestPermissionResourceId = Utility.getAppResource(getActivity(), "request_permission", "string");
                ErrorDialog.newInstance(getString(requestPermissionResourceId))
                        .show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onImageCaptureSuccess(String fileName) {
        // The camera is stopped and dropped before the host is notified, so later clicks and
        // onStop skip it while the preview fragment replaces this one.
        if (mCamera != null) {
            mCamera.stop();
        }
        mCamera = null;
        mListener.onCameraImageSucces(fileName);
    }

    @Override
    public void onImageCaptureFailure(String error) {
        mListener.onCameraImageFailure(error);
    }


    /**
     * Init and add click listener
     */
    private void initListener(View view) {
        int captureButtonId = Utility.getAppResource(getActivity(), "button_capture", "id");
        view.findViewById(captureButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    mCamera.takePicture();
                }
            }
        });
    }

    /**
     * Requests permission to access to the camera.
     */
    private void requestCameraPermission() {
        // When the system advises explaining the request, a ConfirmationDialog is shown instead of
        // asking directly.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            new ConfirmationDialog().show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);
        } else {
            // onRequestPermissionsResult matches request code 1; other codes go to the superclass.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }


    public interface OnCameraFragmentInteractionListener {
        void onCameraImageSucces(String fileName);

        void onCameraImageFailure(String error);
    }
}
