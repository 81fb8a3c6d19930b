/* Stand-in for ARCore's CameraConfig (see Session): an image size and a camera id. */
package com.google.ar.core;

import android.util.Size;

public class CameraConfig {
    private final Size imageSize;
    private final String cameraId;

    CameraConfig(Size imageSize, String cameraId) {
        this.imageSize = imageSize;
        this.cameraId = cameraId;
    }

    public Size getImageSize() { return imageSize; }

    public String getCameraId() { return cameraId; }
}
