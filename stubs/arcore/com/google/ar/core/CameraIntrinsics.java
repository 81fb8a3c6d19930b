/* Stand-in for ARCore's CameraIntrinsics (see Session): a pinhole camera with a 60-degree-wide view. */
package com.google.ar.core;

public class CameraIntrinsics {
    private final float[] focalLength;
    private final float[] principalPoint;

    CameraIntrinsics(int width, int height) {
        float focal = (float) (width / 2 / Math.tan(Math.toRadians(30)));
        focalLength = new float[]{focal, focal};
        principalPoint = new float[]{width / 2f, height / 2f};
    }

    public float[] getFocalLength() { return focalLength.clone(); }

    public float[] getPrincipalPoint() { return principalPoint.clone(); }
}
