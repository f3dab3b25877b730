/*
 * Fragment that shows a captured image and lets the user accept or retake it. The image path comes
 * in through the arguments bundle set by newInstance, so it is restored when the fragment is
 * recreated. onCreateView decodes the path into the ImageView. OK passes the path to the host's
 * onCameraPreviewDoneClick, and retake calls onCameraPreviewRetakeClick. The host activity must
 * implement OnCameraPreviewFragmentInteractionListener.
 */
package com.mivavik.plugins.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class CameraPreviewFragment extends Fragment implements View.OnClickListener {
    /**
     * Key for the image path in the arguments bundle.
     */
    private static final String ARG_IMAGE_PATH = "param1";
    private String mImagePath;
    private OnCameraPreviewFragmentInteractionListener mListener;
    private ImageView mCaptureImage;

    public CameraPreviewFragment() {
        // Required empty public constructor
    }


    public static CameraPreviewFragment newInstance(String imagePath) {
        CameraPreviewFragment fragment = new CameraPreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mImagePath = getArguments().getString(ARG_IMAGE_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int fragmentResourceId = Utility.getAppResource(getActivity(), "fragment_camera_preview", "layout");
        View view = inflater.inflate(fragmentResourceId, container, false);
        int imageResourceId = Utility.getAppResource(getActivity(), "iv_camera_preview", "id");
        mCaptureImage = view.findViewById(imageResourceId);
        int btnOkResourceId = Utility.getAppResource(getActivity(), "btn_ok", "id");
        int btnRetakeResourceId = Utility.getAppResource(getActivity(), "btn_retake", "id");
        view.findViewById(btnOkResourceId).setOnClickListener(this);
        view.findViewById(btnRetakeResourceId).setOnClickListener(this);
        // mImagePath is read in onCreate, which runs before onCreateView, so the path is already
        // set here.
        setPreviewCameraImage(mImagePath);
        return view;
    }

    private void setPreviewCameraImage(String imgPath) {
        Bitmap bitmap = new CameraUtility().getBitmapFromFilePath(imgPath);
        // A missing or undecodable file leaves the image view as the layout defines it.
        if (bitmap != null) {
            mCaptureImage.setImageBitmap(bitmap);
        }
    }

    private void onDoneButtonPressed() {
        if (mListener != null) {
            mListener.onCameraPreviewDoneClick(mImagePath);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCameraPreviewFragmentInteractionListener) {
            mListener = (OnCameraPreviewFragmentInteractionListener) context;
        } else {
            // Throwing on attach makes a host without the listener fail at once instead of on the
            // first click.
            throw new RuntimeException(context.toString()
                    + " must implement OnCameraPreviewFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // The button ids are looked up again by resource name on each click and compared with the
        // clicked view's id.
        int btnOkResourceId = Utility.getAppResource(getActivity(), "btn_ok", "id");
        int btnRetakeResourceId = Utility.getAppResource(getActivity(), "btn_retake", "id");
        if (btnOkResourceId == v.getId()) {
            onDoneButtonPressed();
        } else if (btnRetakeResourceId == v.getId()) {
            mListener.onCameraPreviewRetakeClick();
        }
    }

    public interface OnCameraPreviewFragmentInteractionListener {

        public void onCameraPreviewDoneClick(String imagePath);

        public void onCameraPreviewRetakeClick();

    }
}
