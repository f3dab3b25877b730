/*
 * Callbacks a camera backend uses to report a saved image's file name or an error.
 */
package com.mivavik.plugins.camera;

public interface ImageCaptureListener {

    public void onImageCaptureSuccess(String fileName);

    public void onImageCaptureFailure(String error);


}
