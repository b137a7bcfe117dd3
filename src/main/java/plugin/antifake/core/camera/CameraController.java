package plugin.antifake.core.camera;

/**
 * A camera that hands its preview frames to a listener. The screen resumes it with the size of the
 * view that shows the preview and pauses it when it leaves.
 */
public abstract class CameraController {

	/** Receives each preview frame (NV21) with the preview's width and height. */
	public interface OnPreviewFrameListener {
		void onPreviewFrame(byte[] data, int width, int height);
	}

	protected OnPreviewFrameListener previewFrameListener;

	public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
		previewFrameListener = listener;
	}

	/** Clockwise degrees (0, 90, 180, 270) the frames must turn to stand upright on the display. */
	public abstract int getCameraOrientation();

	public abstract boolean isFrontCamera();

	/** Opens the camera and starts the preview, sized for a view of width x height. */
	public abstract void onResume(int width, int height);

	/** Stops the preview and releases the camera. */
	public abstract void onPause();
}
