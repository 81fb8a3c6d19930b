/*
 * Stand-in for ARCore's Frame (see Session). Its camera image is a synthetic YUV_420_888 scene:
 * vertical stripes on the luma plane that drift with the frame's timestamp, neutral chroma.
 */
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Size;

import java.nio.ByteBuffer;

public class Frame {
    private final long timestamp;
    private final Camera camera;
    private final Size imageSize;

    Frame(long timestamp, Camera camera, Size imageSize) {
        this.timestamp = timestamp;
        this.camera = camera;
        this.imageSize = imageSize;
    }

    public long getTimestamp() { return timestamp; }

    public Camera getCamera() { return camera; }

    /**
     * Each call builds a new image and never throws, unlike ARCore, whose acquireCameraImage
     * throws NotYetAvailableException before an image is ready and ResourceExhaustedException
     * while too many acquired images are still open.
     */
    public Image acquireCameraImage() {
        return new SyntheticImage(imageSize.getWidth(), imageSize.getHeight(), timestamp);
    }

    private static class SyntheticImage extends Image {
        private final int width, height;
        private final long timestamp;
        private final Plane[] planes;

        SyntheticImage(int width, int height, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            mIsImageValid = true;
            int shift = (int) (timestamp / 10_000_000L);
            byte[] luma = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    luma[row * width + col] = (byte) (((col + shift) / 8 % 2 == 0) ? 40 : 210);
                }
            }
            byte[] chroma = new byte[width / 2 * height / 2];
            java.util.Arrays.fill(chroma, (byte) 128);
            planes = new Plane[]{new BytePlane(luma, width), new BytePlane(chroma.clone(), width / 2),
                    new BytePlane(chroma, width / 2)};
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { mIsImageValid = false; }
    }

    private static class BytePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        BytePlane(byte[] bytes, int rowStride) {
            this.buffer = ByteBuffer.allocateDirect(bytes.length).put(bytes);
            this.buffer.rewind();
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
