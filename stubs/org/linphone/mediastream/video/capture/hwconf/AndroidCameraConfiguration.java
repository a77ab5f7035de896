/* Stand-in for the Linphone engine (no registry serves it): the device's cameras, read from the Android camera API. */
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public class AndroidCameraConfiguration {
    /**
     * Lacks the orientation and resolutions of Linphone's AndroidCamera.
     */
    public static class AndroidCamera {
        public final int id;
        public final boolean frontFacing;

        public AndroidCamera(int id, boolean frontFacing) {
            this.id = id;
            this.frontFacing = frontFacing;
        }
    }

    @SuppressWarnings("deprecation")
    public static AndroidCamera[] retrieveCameras() {
        AndroidCamera[] cameras = new AndroidCamera[Camera.getNumberOfCameras()];
        for (int id = 0; id < cameras.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            cameras[id] = new AndroidCamera(id, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        return cameras;
    }

    public static boolean hasFrontCamera() {
        for (AndroidCamera camera : retrieveCameras()) {
            if (camera.frontFacing) {
                return true;
            }
        }
        return false;
    }
}
