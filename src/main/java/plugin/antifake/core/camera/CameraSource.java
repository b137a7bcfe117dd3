/*
 * Picks a camera id once in the constructor and keeps its CameraInfo, which orientation and facing
 * read later. onResume and onPause share camera, surfaceTexture and previewSize. Resume opens,
 * sizes and starts the preview only when no camera is held, and frames go to the listener, if one
 * is set, with the stored size. Pause tears down in reverse and nulls the fields so a later resume
 * can reopen.
 */
package plugin.antifake.core.camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * CameraController over android.hardware.Camera. Uses the first back camera (else camera 0); its
 * preview frames go to the listener.
 */
@SuppressWarnings("deprecation")
public class CameraSource extends CameraController implements Camera.PreviewCallback {
	private static final String TAG = "CameraSource";
	private final Activity activity;
	private final int cameraId;
	private final Camera.CameraInfo info = new Camera.CameraInfo();
	private Camera camera;
	private SurfaceTexture surfaceTexture;
	private Camera.Size previewSize;

	public CameraSource(Activity activity) {
		this.activity = activity;
		int id = 0;
		// Walking from the highest id down leaves id on the lowest-numbered back camera; with no
		// back camera it stays 0.
		for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				id = i;
			}
		}
		cameraId = id;
		// The loop ends with camera 0's info loaded, so the chosen camera's info is read again.
		Camera.getCameraInfo(cameraId, info);
	}

	@Override
	public int getCameraOrientation() {
		int degrees;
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
			default:
				degrees = 0;
				break;
		}
		if (isFrontCamera()) {
			// Example: a back sensor at 90 with the display at ROTATION_90 gives (90 - 90 + 360) %
			// 360 = 0; a front sensor at 270 gives (270 + 90) % 360 = 0.
			return (info.orientation + degrees) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	@Override
	public boolean isFrontCamera() {
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	@Override
	public void onResume(int width, int height) {
		// A second resume without a pause keeps the first camera and preview size.
		if (camera != null) {
			return;
		}
		camera = Camera.open(cameraId);
		Camera.Parameters parameters = camera.getParameters();
		// Frames come in the sensor's landscape orientation: match the view's long side to width.
		previewSize = choosePreviewSize(parameters, Math.max(width, height), Math.min(width, height));
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		camera.setParameters(parameters);
		camera.setPreviewCallback(this);
		try {
			// The frames are drawn by the caller; the camera still needs a target to run a preview.
			surfaceTexture = new SurfaceTexture(0);
			camera.setPreviewTexture(surfaceTexture);
		} catch (IOException e) {
			Log.e(TAG, "setPreviewTexture", e);
		}
		camera.startPreview();
	}

	/** The smallest supported size covering the view, else the largest one. */
	private static Camera.Size choosePreviewSize(Camera.Parameters parameters, int longSide, int shortSide) {
		Camera.Size best = null;
		Camera.Size largest = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (largest == null || size.width * size.height > largest.width * largest.height) {
				largest = size;
			}
			// Example: a 1920x1080 view gives longSide 1920 and shortSide 1080; of 1280x720,
			// 1920x1080 and 3840x2160 the middle one is the smallest that covers it.
			if (size.width >= longSide && size.height >= shortSide
					&& (best == null || size.width * size.height < best.width * best.height)) {
				best = size;
			}
		}
		return best != null ? best : largest;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (previewFrameListener != null) {
			previewFrameListener.onPreviewFrame(data, previewSize.width, previewSize.height);
		}
	}

	@Override
	public void onPause() {
		if (camera == null) {
			return;
		}
		// Cleared first so frames stop reaching the listener before the camera is stopped and
		// released.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		surfaceTexture.release();
		surfaceTexture = null;
	}
}
