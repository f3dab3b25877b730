package com.mivavik.plugins.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the captured picture files.
 */
public class CameraUtility {

    public Bitmap getBitmapFromFilePath(String filePath) {
        if (filePath == null) {
            return null;
        }
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * Saves the JPEG bytes to a new file in the app's own cache folder and reports its path, or the
     * error message, to the listener on the UI thread.
     */
    public void saveImage(Activity activity, byte[] data, final ImageCaptureListener listener) {
        final File file = new File(activity.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        String error = null;
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
        } catch (IOException e) {
            error = e.getMessage();
        }
        final String message = error;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message == null) {
                    listener.onImageCaptureSuccess(file.getAbsolutePath());
                } else {
                    listener.onImageCaptureFailure(message);
                }
            }
        });
    }
}
