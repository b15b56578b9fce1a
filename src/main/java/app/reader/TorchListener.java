/*
 * Keeps the owner's torchOn flag in step with the camera torch. Changes reported for any camera
 * other than the owner's torchCameraId are ignored.
 */
package app.reader;

import android.hardware.camera2.CameraManager;

public final class TorchListener extends CameraManager.TorchCallback {
    public final ServiceContext owner;

    public TorchListener(ServiceContext owner) {
        this.owner = owner;
    }

    @Override // android.hardware.camera2.CameraManager.TorchCallback
    public void onTorchModeChanged(String cameraId, boolean enabled) {
        ServiceContext actionRunner = this.owner;
        if (cameraId.equals(actionRunner.torchCameraId)) {
            actionRunner.torchOn = enabled;
        }
    }
}
