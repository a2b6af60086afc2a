package valrarix._engine30;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the device camera and its preview, which arrives in an external OES texture through a
 * SurfaceTexture. The camera is opened and the newest frame latched on the render thread
 * (onUpdate); the other calls only change what onUpdate should do, apart from closing, which
 * happens at once so the camera is free for other apps.
 */
public class HardwareCameraManager implements SurfaceTexture.OnFrameAvailableListener {
	public interface HardwareCameraListener {
		void onPictureTaken(Bitmap picture, int previewWidth, int previewHeight, int cameraFacing);
	}
	
	/**
	 * Guards the camera state, since onFrameAvailable can arrive on a thread other than the render
	 * thread.
	 */
	private final Object lock = new Object();
	private HardwareCameraListener listener = null;
	
	private Camera camera = null;
	private int cameraIndex = 0;
	/**
	 * -1 while no camera is open; compared with cameraIndex to notice a requested swap.
	 */
	private int openIndex = -1;
	private int cameraFacing = CameraInfo.CAMERA_FACING_BACK;
	private int cameraOrientation = 0;
	private boolean enabled = false;
	private boolean paused = false;
	/**
	 * Set when Camera.open throws, so onUpdate doesn't retry every frame; cleared by a new index,
	 * enableCamera or onResume.
	 */
	private boolean openFailed = false;
	private boolean isLandscape = false;
	private float zoomLevel = 0.0f;
	
	private SurfaceTexture previewTexture = null;
	private int previewTextureID = 0;
	private boolean frameAvailable = false;
	private boolean previewImageAvailable = false;
	private final float[] previewMatrix = new float[16];
	private final Matrix4 portraitMatrix = new Matrix4();
	private final Matrix4 scratchMatrix = new Matrix4();
	
	public HardwareCameraManager() {
		android.opengl.Matrix.setIdentityM(previewMatrix, 0);
	}
	
	public static boolean hasCamera(final Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
				&& Camera.getNumberOfCameras() > 0;
	}
	
	/**
	 * List position i is the camera index to pass to setCameraIndex.
	 */
	public static List<CameraInfo> getCameraInfo() {
		final int count = Camera.getNumberOfCameras();
		final List<CameraInfo> list = new ArrayList<CameraInfo>(count);
		for (int i=0; i<count; i++) {
			final CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			list.add(info);
		}
		return list;
	}
	
	public void setHardwareCameraListener(final HardwareCameraListener listener) {
		this.listener = listener;
	}
	
	/** Chooses the camera to show; an open camera of another index is swapped on the next onUpdate. */
	public void setCameraIndex(final int index) {
		synchronized (lock) {
			if (index != cameraIndex) {
				cameraIndex = index;
				openFailed = false;
			}
		}
	}
	
	public void setIsLandscape(final boolean isLandscape) {
		synchronized (lock) {
			this.isLandscape = isLandscape;
		}
	}
	
	public void enableCamera() {
		synchronized (lock) {
			enabled = true;
			openFailed = false;
		}
	}
	
	public void disableCamera() {
		synchronized (lock) {
			enabled = false;
			// Closing happens at once here, not on the next onUpdate.
			closeCamera();
		}
	}
	
	public void onPause() {
		synchronized (lock) {
			paused = true;
			closeCamera();
			// the GL context may not outlive the pause, so the preview texture is made again
			releasePreviewTexture();
		}
	}
	
	public void onResume() {
		synchronized (lock) {
			paused = false;
			openFailed = false;
		}
	}
	
	public void onDestroy() {
		synchronized (lock) {
			enabled = false;
			closeCamera();
			releasePreviewTexture();
			listener = null;
		}
	}
	
	/** Render thread: opens, swaps or closes the camera as asked, and latches the newest preview frame. */
	public void onUpdate() {
		synchronized (lock) {
			final boolean wanted = enabled && !paused;
			// A swap is this close followed by the open just below, in the same call.
			if (camera != null && (!wanted || openIndex != cameraIndex)) {
				closeCamera();
			}
			if (wanted && camera == null && !openFailed) {
				openCamera();
			}
			if (frameAvailable && previewTexture != null) {
				frameAvailable = false;
				// updateTexImage, like the texture creation in openCamera, needs this thread's GL
				// context, which is why only onUpdate opens the camera.
				previewTexture.updateTexImage();
				previewTexture.getTransformMatrix(previewMatrix);
				previewImageAvailable = true;
			}
		}
	}
	
	/** Called by the SurfaceTexture when the camera has put a new frame in it. */
	@Override
	public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
		synchronized (lock) {
			// Frames from a released texture, or arriving after the camera was closed, are
			// ignored.
			if (surfaceTexture == previewTexture && camera != null) {
				frameAvailable = true;
			}
		}
	}
	
	private void openCamera() {
		// The texture survives close and reopen; only releasePreviewTexture drops it, and the next
		// open then makes a new one.
		if (previewTexture == null) {
			final int[] ids = new int[1];
			GL20.gl.glGenTextures(1, ids, 0);
			previewTextureID = ids[0];
			GL20.gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, previewTextureID);
			GL20.gl.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GL20.gl.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GL20.gl.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GL20.gl.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			previewTexture = new SurfaceTexture(previewTextureID);
			previewTexture.setOnFrameAvailableListener(this);
		}
		
		try {
			camera = Camera.open(cameraIndex);
		} catch (final RuntimeException e) {
			// in use by another app, or no such camera: tried again when asked again
			SysLog.writeD("camera %d could not be opened: %s", cameraIndex, e);
			openFailed = true;
			return;
		}
		// Set only after a successful open, so a failed open leaves openIndex at -1.
		openIndex = cameraIndex;
		
		final CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraIndex, info);
		cameraFacing = info.facing;
		cameraOrientation = info.orientation;
		
		final Camera.Parameters params = camera.getParameters();
		// Starts from the camera's current zoom so that zoom() steps from there.
		zoomLevel = params.isZoomSupported() ? params.getZoom() : 0.0f;
		
		try {
			camera.setPreviewTexture(previewTexture);
		} catch (final IOException e) {
			SysLog.writeD("camera %d preview texture failed: %s", cameraIndex, e);
		}
		camera.startPreview();
		SysLog.writeD("camera %d opened, facing %d", cameraIndex, cameraFacing);
	}
	
	private void closeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			openIndex = -1;
		}
		// Cleared even with no camera open, so a stale frame is never reported after a close.
		frameAvailable = false;
		previewImageAvailable = false;
	}
	
	private void releasePreviewTexture() {
		if (previewTexture != null) {
			previewTexture.release();
			previewTexture = null;
			// The SurfaceTexture is released before its texture name is deleted.
			GL20.gl.glDeleteTextures(1, new int[] { previewTextureID }, 0);
			previewTextureID = 0;
		}
	}
	
	public boolean isCameraPreviewImageAvailable() {
		synchronized (lock) {
			return previewImageAvailable;
		}
	}
	
	/** The SurfaceTexture's transform of the latched frame's texture coordinates. */
	public void getPreviewTextureMatrix(final Matrix4 dest) {
		synchronized (lock) {
			dest.set(previewMatrix);
		}
	}
	
	public int getCameraFacing() {
		return cameraFacing;
	}
	
	public void bindPreviewTexture() {
		GL20.gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, previewTextureID);
	}
	
	/**
	 * Binds the preview to the program's camera sampler and its texture matrix. In portrait the
	 * coordinates are also turned about the texture centre by the camera's mounting angle.
	 */
	public void bindPreviewAll(final ShaderProgram program) {
		program.setSample(ShaderProgram.ARG_SAMPLE_CAMERA, 0);
		bindPreviewTexture();
		// portraitMatrix and scratchMatrix are overwritten on every call; nothing else uses them.
		getPreviewTextureMatrix(portraitMatrix);
		if (!isLandscape) {
			scratchMatrix.setIdentity();
			scratchMatrix.translate(-0.5f, -0.5f, 0.0f);
			Matrix4.matrixMultiply(portraitMatrix, scratchMatrix, portraitMatrix);
			scratchMatrix.createRotation(-cameraOrientation, 0.0f, 0.0f, 1.0f);
			Matrix4.matrixMultiply(portraitMatrix, scratchMatrix, portraitMatrix);
			scratchMatrix.setIdentity();
			scratchMatrix.translate(0.5f, 0.5f, 0.0f);
			Matrix4.matrixMultiply(portraitMatrix, scratchMatrix, portraitMatrix);
		}
		program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_CAMERA_TEXTURE, portraitMatrix);
	}
	
	public void zoomIn(final float percentage) {
		zoom(percentage);
	}
	
	public void zoomOut(final float percentage) {
		zoom(-percentage);
	}
	
	/** Moves the zoom by a share of the camera's whole zoom range, kept within 0..max zoom. */
	private void zoom(final float share) {
		synchronized (lock) {
			if (camera == null) return;
			final Camera.Parameters params = camera.getParameters();
			if (!params.isZoomSupported()) return;
			final int maxZoom = params.getMaxZoom();
			// Kept as a float so small shares add up while the camera gets the rounded step.
			// Example: maxZoom 30, share 0.01 twice gives 0.6, so zoom step 1.
			zoomLevel = Math.max(0.0f, Math.min(maxZoom, zoomLevel + share * maxZoom));
			params.setZoom(Math.round(zoomLevel));
			camera.setParameters(params);
		}
	}
}
