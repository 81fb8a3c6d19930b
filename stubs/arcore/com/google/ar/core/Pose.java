/*
 * Stand-in for ARCore's Pose (see Session): a translation and a rotation quaternion (x, y, z, w),
 * with the camera's axes in world space. The camera looks along its -z axis, +y is up.
 */
package com.google.ar.core;

public class Pose {
    private final float[] translation;
    private final float[] rotation;

    Pose(float[] translation, float[] rotation) {
        this.translation = translation;
        this.rotation = rotation;
    }

    /** Rolled about the viewing axis first, then pitched down about the x axis. */
    static Pose fromPitchRoll(float[] translation, float pitchDegrees, float rollDegrees) {
        double p = Math.toRadians(-pitchDegrees) / 2, r = Math.toRadians(rollDegrees) / 2;
        float[] pitch = {(float) Math.sin(p), 0f, 0f, (float) Math.cos(p)};
        float[] roll = {0f, 0f, (float) Math.sin(r), (float) Math.cos(r)};
        return new Pose(translation, multiply(pitch, roll));
    }

    private static float[] multiply(float[] a, float[] b) {
        return new float[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    private float[] rotate(float x, float y, float z) {
        float[] v = multiply(multiply(rotation, new float[]{x, y, z, 0f}),
                new float[]{-rotation[0], -rotation[1], -rotation[2], rotation[3]});
        return new float[]{v[0], v[1], v[2]};
    }

    public float[] getTranslation() { return translation.clone(); }

    public float[] getRotationQuaternion() { return rotation.clone(); }

    public float[] getXAxis() { return rotate(1f, 0f, 0f); }

    public float[] getYAxis() { return rotate(0f, 1f, 0f); }

    public float[] getZAxis() { return rotate(0f, 0f, 1f); }
}
