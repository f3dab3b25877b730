/*
 * A DialogFragment built through newInstance, which stores the message in its arguments;
 * onCreateDialog reads it back into an AlertDialog whose OK finishes the activity.
 */
package com.mivavik.plugins.camera.camera2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows an error message. Its OK closes the camera screen, since nothing can be done there
 * without the camera.
 */
public class ErrorDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    /**
     * Keeping the message in the arguments Bundle lets it survive the fragment being recreated,
     * since arguments are restored with it.
     */
    public static ErrorDialog newInstance(String message) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}
