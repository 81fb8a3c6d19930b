/*
 * Stand-in for ARCore's Session: the device's AR runtime, which no registry serves. It tracks
 * nothing. Each update() advances a simulated camera 1/30 s along a slow walk and draws a
 * synthetic YUV image of the size of its single camera config; the camera reports TRACKING after
 * a few updates. The static "simulated" fields are the device's part that a host steers.
 */
package com.google.ar.core;

import android.content.Context;
import android.util.Size;

import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class Session {
    public enum Feature { SHARED_CAMERA }

    /** The device held this many degrees below the horizon. */
    public static volatile float simulatedPitchDegrees = 0f;
    /** The device turned about its viewing axis: 90 holds it in portrait. */
    public static volatile float simulatedRollDegrees = 0f;
    /** The device's walking speed along its viewing direction and to its right, in m/s. */
    public static volatile float simulatedForwardSpeed = 0.4f;
    public static volatile float simulatedSidewaysSpeed = 0f;
    /** While true, tracking is lost and the pose stays where it was. */
    public static volatile boolean simulatedTrackingLost = false;
    /** Added once to the position at the next update, in metres, as a tracking glitch would. */
    public static volatile float simulatedJumpMeters = 0f;
    /** While true, the AR runtime is not installed and a new session can't be created. */
    public static volatile boolean simulatedArCoreMissing = false;

    private static final int UPDATES_BEFORE_TRACKING = 5;
    private static final long FRAME_NANOS = 1_000_000_000L / 30;

    private final CameraConfig onlyConfig = new CameraConfig(new Size(160, 120), "0");
    private CameraConfig cameraConfig = onlyConfig;
    private final float[] position = {0f, 1.4f, 0f};
    private long timestamp = 1_000_000_000L;
    private int updates = 0;
    private boolean resumed = false;

    public Session(Context context) {
        this(context, EnumSet.noneOf(Feature.class));
    }

    public Session(Context context, EnumSet<Feature> features) {
        if (simulatedArCoreMissing) throw new UnavailableArcoreNotInstalledException();
    }

    public void resume() { resumed = true; }

    public void pause() { resumed = false; }

    public void close() { resumed = false; }

    public void configure(Config config) { }

    public List<CameraConfig> getSupportedCameraConfigs() { return Collections.singletonList(onlyConfig); }

    public CameraConfig getCameraConfig() { return cameraConfig; }

    public void setCameraConfig(CameraConfig config) { cameraConfig = config; }

    public void setCameraTextureName(int textureId) { }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) { }

    public Frame update() {
        timestamp += FRAME_NANOS;
        updates++;
        boolean tracking = resumed && updates > UPDATES_BEFORE_TRACKING && !simulatedTrackingLost;
        if (tracking) {
            float seconds = FRAME_NANOS / 1e9f; // the walk heads along -z, with no turns
            position[0] += simulatedSidewaysSpeed * seconds + simulatedJumpMeters;
            position[2] -= simulatedForwardSpeed * seconds;
            simulatedJumpMeters = 0f;
        }
        Pose pose = Pose.fromPitchRoll(position.clone(), simulatedPitchDegrees, simulatedRollDegrees);
        Size size = cameraConfig.getImageSize();
        Camera camera = new Camera(pose, tracking ? TrackingState.TRACKING : TrackingState.PAUSED,
                new CameraIntrinsics(size.getWidth(), size.getHeight()));
        return new Frame(timestamp, camera, size);
    }
}
