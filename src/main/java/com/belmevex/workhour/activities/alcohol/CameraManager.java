/*
 * Opens one camera, preferring a front-facing one, fits its preview to the screen's shape, shows
 * it on the activity's SurfaceView and takes still photos for the test record. startCamera must
 * succeed before captureImage is called, since captureImage uses the open camera directly.
 * stopCamera releases it, which makes CameraStatus false. changeOrientation sets the preview
 * rotation from the display rotation; startCamera runs it, and it can be run again while
 * previewing.
 */
package com.belmevex.workhour.activities.alcohol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

/**
 * The camera that photographs the driver during the blow: the front one where there is one,
 * previewed on the screen's SurfaceView.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    public interface CaptureCallback {
        void onCaptured(Bitmap bitmap, Camera camera);
    }

    private final AlcoholActivity activity;
    private final int width;
    private final int height;
    /**
     * Null whenever no camera is open; startCamera and stopCamera keep it that way.
     */
    private Camera camera;
    private int cameraId;

    /**
     * @param width  the screen's width in pixels
     * @param height the screen's height in pixels
     */
    public CameraManager(AlcoholActivity activity, int width, int height) {
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    public void startCamera() {
        // Returns at once if a camera is already open, so repeated calls never reopen it.
        if (camera != null || Camera.getNumberOfCameras() == 0)
            return;
        cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop does not stop at the first match, so with several front cameras the highest
        // index wins; with none, camera 0 is used.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                cameraId = i;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            // the preview size whose shape is nearest the screen's
            final float screen = (float) Math.max(width, height) / Math.min(width, height);
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (best == null || Math.abs((float) size.width / size.height - screen)
                        < Math.abs((float) best.width / best.height - screen))
                    best = size;
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
            changeOrientation();
            camera.setPreviewDisplay(activity.getSurfaceView().getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.d("eup", "startCamera: " + e);
            // A failure while opening, configuring or starting releases any opened camera, so
            // CameraStatus then reports false.
            stopCamera();
        }
    }

    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * @return whether the camera is previewing
     */
    public boolean CameraStatus() {
        return camera != null;
    }

    /**
     * Takes a photo; the callback gets it as a Bitmap. The preview goes on afterwards.
     */
    public void captureImage(final CaptureCallback callback) {
        // The camera must be open; the JPEG bytes from the shutter are decoded into a Bitmap
        // before the callback runs.
        camera.takePicture(null, null, (data, cam) -> {
            callback.onCaptured(BitmapFactory.decodeByteArray(data, 0, data.length), cam);
            // takePicture stops the preview, so it is restarted only if this camera is still the
            // open one and not after a stopCamera or a reopen.
            if (camera == cam)
                cam.startPreview();
        });
    }

    /**
     * Turns the preview with the screen.
     */
    public void changeOrientation() {
        if (camera == null)
            return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Front cameras are mirrored, so their sensor offset is added to the display rotation and
        // negated. For example, a sensor at 270 gives 90 at rotation 0 and 0 at rotation 90; a
        // back sensor at 90 gives 180 at rotation 270.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        else
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
    }
}
