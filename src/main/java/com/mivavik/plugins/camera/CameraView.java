/*
 * Camera backend contract that CameraFragment drives: init, start, takePicture, then stop.
 */
package com.mivavik.plugins.camera;

public interface CameraView {

    public void init();

    public void start();

    public void takePicture();

    public void stop();

}
