// Stands in for the zxing scanner library's CameraManager: the camera is a device, so a frame is a picture file held up to it (showPicture); the open scanning screen takes each picture once and decodes it.
package com.wsh.base.lib.zxing.camera;

/**
 * One camera for the app. The scanning screen opens the driver while it shows, asks for a frame
 * whenever it is ready to decode one, and closes the driver when it leaves. A picture shown while
 * nobody asks waits in front of the lens until the next request.
 */
public final class CameraManager {

	/** Receives one frame: the path of the picture that was in front of the lens. */
	public interface FrameCallback {
		void onFrame(String picturePath);
	}

	private static CameraManager cameraManager;

	private boolean driverOpen;
	private FrameCallback frameCallback;
	private String picturePath;

	public static void init() {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	/** The camera, or null when no scanning screen has opened it yet. */
	public static CameraManager get() {
		return cameraManager;
	}

	public synchronized void openDriver() {
		driverOpen = true;
	}

	/** Releases the camera: a pending frame request is dropped, and so is an untaken picture. */
	public synchronized void closeDriver() {
		driverOpen = false;
		frameCallback = null;
		picturePath = null;
	}

	/** Asks for the next frame; it is delivered at once when a picture is already waiting. */
	public void requestPreviewFrame(FrameCallback callback) {
		synchronized (this) {
			frameCallback = callback;
		}
		deliverFrame();
	}

	/** Holds the picture file at path up to the camera. */
	public void showPicture(String path) {
		synchronized (this) {
			picturePath = path;
		}
		deliverFrame();
	}

	private void deliverFrame() {
		FrameCallback callback;
		String path;
		synchronized (this) {
			if (!driverOpen || frameCallback == null || picturePath == null) {
				return;
			}
			callback = frameCallback;
			path = picturePath;
			frameCallback = null;
			picturePath = null;
		}
		callback.onFrame(path);
	}
}
