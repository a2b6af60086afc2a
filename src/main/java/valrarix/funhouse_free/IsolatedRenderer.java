/*
 * Renders the live camera preview onto a selectable mirror mesh, and draws a black-textured
 * default mesh whenever no preview image is available. The constructor picks the first
 * front-facing camera as the default index and turns the camera on. It also builds two fixed
 * texture transforms and registers for preference changes, so the camera index and mesh name
 * follow the stored settings. UI calls such as cycling the camera or the mirror only write
 * preferences, and the listener applies them. Screenshot and share requests only set flags, which
 * the next onDrawFrame consumes on the render thread.
 */
package valrarix.funhouse_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.opengl.GLES20;
import android.text.TextUtils;

import valrarix._engine30.AppContext;
import valrarix._engine30.BaseRenderer;
import valrarix._engine30.Camera;
import valrarix._engine30.GL20;
import valrarix._engine30.GL20ConfigChooser;
import valrarix._engine30.GlobalTime;
import valrarix._engine30.HardwareCameraManager;
import valrarix._engine30.Matrix4;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.SysLog;

import java.util.List;
import java.util.Locale;

public final class IsolatedRenderer extends BaseRenderer implements HardwareCameraManager.HardwareCameraListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private final GlobalTime time = new GlobalTime();
	/**
	 * Set by onContextChanged and cleared in onDrawFrame after textures and meshes are unloaded
	 * and reloaded, so the reload runs on the render thread in the next frame.
	 */
	private boolean reloadAssets = false;
	
	private Camera camera = new Camera(1);
	private final HardwareCameraManager hardwareCameraManager;
	private final int cameraCount;
	/**
	 * Kept as a decimal string because the camera preference is stored as a string and read back
	 * with Integer.parseInt.
	 */
	private final String defaultCameraIndex;
	private final String defaultMirrorMesh;
	private String prefMirrorMesh;
	/**
	 * Scratch matrix: used in the constructor to build both transforms, then reused in each
	 * landscape frame to hold the preview texture matrix.
	 */
	private final Matrix4 cameraTextureMatrix = new Matrix4();
	/**
	 * Composed once in the constructor from a -0.5 translation, a -90 degree rotation about z and
	 * a +0.5 translation, the pattern for rotating texture coordinates around their centre (0.5,
	 * 0.5); used for the back camera.
	 */
	private final Matrix4 cameraBackTextureTransformMatrix = new Matrix4(); 
	/**
	 * Built the same way with a +90 degree rotation; used for every camera that is not
	 * back-facing.
	 */
	private final Matrix4 cameraFrontTextureTransformMatrix = new Matrix4();
	/**
	 * This flag and requestShare are set from UI calls and consumed together by takePicture on the
	 * next frame.
	 */
	private boolean requestPicture = false;
	private boolean requestShare = false;

	
	/**
	 * Null until setTaskExecutor is called; while it is null, pending screenshot requests are
	 * cleared without being saved.
	 */
	private TaskFragment.TaskExecutor taskExecutor = null;
	

	public IsolatedRenderer() {
		if (HardwareCameraManager.hasCamera(context)) {
			hardwareCameraManager = new HardwareCameraManager();
			hardwareCameraManager.setHardwareCameraListener(this);
			final List<CameraInfo> infoList = HardwareCameraManager.getCameraInfo();
			cameraCount = infoList.size();
			// Keeps the first front-facing camera, for example infos [back, front, front] give
			// index 1; with no front-facing camera index 0 is used.
			int defaultIndex = -1;
			for (int i=0; i<cameraCount; i++) {
				final CameraInfo info = infoList.get(i);
				if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
					if (defaultIndex == -1) {
						defaultIndex = i;
					}
				}
			}
			if (defaultIndex == -1) {
				defaultIndex = 0;
			}
			defaultCameraIndex = String.format(Locale.US, "%d", defaultIndex);
			// The camera is enabled as soon as hardware exists; setPreview can turn it off again
			// later.
			onCameraOnRequested();
		} else {
			hardwareCameraManager = null;
			cameraCount = 0;
			defaultCameraIndex = "0"; // not used without a hardware camera
		}
		
		defaultMirrorMesh = AppContext.getResourceString(R.string.pref_mirror_default);
		
		cameraBackTextureTransformMatrix.setIdentity();
		cameraBackTextureTransformMatrix.translate(-0.5f, -0.5f,  0.0f);
		cameraTextureMatrix.createRotation(-90.0f, 0.0f, 0.0f, 1.0f);
		Matrix4.matrixMultiply(cameraBackTextureTransformMatrix, cameraTextureMatrix, cameraBackTextureTransformMatrix);
		cameraTextureMatrix.setIdentity();
		cameraTextureMatrix.translate(0.5f, 0.5f, 0.0f);
		Matrix4.matrixMultiply(cameraBackTextureTransformMatrix, cameraTextureMatrix, cameraBackTextureTransformMatrix);
		// Reset so the scratch matrix starts from identity before the front transform is built.
		cameraTextureMatrix.setIdentity();
		
		cameraFrontTextureTransformMatrix.setIdentity();
		cameraFrontTextureTransformMatrix.translate(-0.5f, -0.5f,  0.0f);
		cameraTextureMatrix.createRotation(90.0f, 0.0f, 0.0f, 1.0f);
		Matrix4.matrixMultiply(cameraFrontTextureTransformMatrix, cameraTextureMatrix, cameraFrontTextureTransformMatrix);
		cameraTextureMatrix.setIdentity();
		cameraTextureMatrix.translate(0.5f, 0.5f, 0.0f);
		Matrix4.matrixMultiply(cameraFrontTextureTransformMatrix, cameraTextureMatrix, cameraFrontTextureTransformMatrix);
		cameraTextureMatrix.setIdentity();
		
		
		final SharedPreferences prefs = AppContext.getContext().getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// An empty key makes the listener treat this as a full update, loading both the camera
		// index and the mirror mesh before any real change arrives.
		onSharedPreferenceChanged(prefs, "");
	}
	
	public boolean isHardwareCameraSupported() { return hardwareCameraManager != null; }
	public int getCameraCount() { return cameraCount; }
	
	
	public void setTaskExecutor(final TaskFragment.TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A null or empty key means reload every setting; the constructor relies on this.
		final boolean updateAll = TextUtils.isEmpty(key);
		final String prefCameraKey = AppContext.getResourceString(R.string.pref_camera);
		final String prefMirrorKey = AppContext.getResourceString(R.string.pref_mirror);
		if (hardwareCameraManager != null && (updateAll || TextUtils.equals(key, prefCameraKey))) {
			int cameraIndex = 0;
			// If the stored value cannot be parsed, the index stays 0 rather than falling back to
			// the default index.
			try { cameraIndex = Integer.parseInt(prefs.getString(prefCameraKey, defaultCameraIndex)); }
			catch (final Exception ignore) {}
			hardwareCameraManager.setCameraIndex(cameraIndex);
		}
		if (updateAll || TextUtils.equals(key, prefMirrorKey)) {
			// The stored name is looked up by name in drawMirror.
			prefMirrorMesh = prefs.getString(prefMirrorKey, AppContext.getResourceString(R.string.pref_mirror_default));
		}
	}

	
	@Override
    protected void onSizeChanged() {
		super.onSizeChanged();
		
		if (hardwareCameraManager != null) {
			hardwareCameraManager.setIsLandscape(isLandscape());
		}
		
		camera.setAspectRatio(surfaceAspectRatio());
		// Places the view at y = -10 looking at the origin, with z as up.
		camera.setPositionAndLook(0.0f, -10.0f,  0.0f,     0.0f, 0.0f, 0.0f,     0.0f, 0.0f, 1.0f);
		// In landscape the 60 degrees are converted with fovHorizontalToVertical for the surface
		// aspect ratio before use; portrait passes 60 directly.
		if (isLandscape()) {
			camera.setLensPerspective(Camera.fovHorizontalToVertical(60.0f, surfaceAspectRatio()), 0.1f, 100.0f);
		} else {
			camera.setLensPerspective(60.0f, 0.1f, 100.0f);
		}
		
    }
	
	
	@Override
    protected GL20ConfigChooser createConfigChooser() {
		return new GL20ConfigChooser(false);
	}
	
	
	@Override
	public void onDrawFrame() {
		time.updateTime();
		
		// Runs before any drawing, so the texture and meshes that drawMirror uses exist in the new
		// GL context.
		if (reloadAssets) {
			rm.texManager.unload();
			rm.meshManager.unload();
			precacheAssets();
			reloadAssets = false;
		}

		GL20.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GL20.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        rm.setCamera(camera);
        
        
        // Without camera hardware the frame shows only the black clear.
        if (hardwareCameraManager != null) {
        	hardwareCameraManager.onUpdate();
			drawMirror();
        }
        
        // the screenshot is read from GL, so it is taken here on the render thread
        takePicture();

	}
	
	
	private void drawMirror() {
		// In landscape the model is rotated -90 degrees about y; portrait uses the identity.
		if (isLandscape()) {
			rm.matModelCreateRotation(-90.0f, 0.0f,  1.0f, 0.0f);
		} else {
			rm.matModelIdentity();
		}
		rm.bind(null);
        
		// draw the background/mirror object
		final boolean hasCameraPreview = hardwareCameraManager != null && hardwareCameraManager.isCameraPreviewImageAvailable();
		if (hasCameraPreview) {
			final ShaderProgram prog = rm.shaderManager.getProgram("hardware_camera");
			rm.bind(prog);
			// In landscape the texture matrix is built here from the manager's preview matrix and
			// the facing-specific rotation; in portrait bindPreviewAll does the binding.
			if (isLandscape()) {
				hardwareCameraManager.getPreviewTextureMatrix(cameraTextureMatrix);
				// The back camera selects the back transform; any other facing value gets the
				// front transform.
				if (hardwareCameraManager.getCameraFacing() == CameraInfo.CAMERA_FACING_BACK) {
					Matrix4.matrixMultiply(cameraTextureMatrix, cameraBackTextureTransformMatrix, cameraTextureMatrix);
				} else {
					Matrix4.matrixMultiply(cameraTextureMatrix, cameraFrontTextureTransformMatrix, cameraTextureMatrix);
				}
				prog.setSample(ShaderProgram.ARG_SAMPLE_CAMERA, 0);
				hardwareCameraManager.bindPreviewTexture();
				prog.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_CAMERA_TEXTURE, cameraTextureMatrix);
				
			} else {
				hardwareCameraManager.bindPreviewAll(prog);
			}

			// prefMirrorMesh is whatever name the preference holds; precacheAssets loads only the
			// names listed in pref_mirror_values.
			rm.render(rm.meshManager.getMeshByName(prefMirrorMesh));
		} else {
			// Used when there is no preview image, for example while the camera is off: the
			// default mesh is drawn with the black texture.
			final ShaderProgram prog = rm.shaderManager.getProgram("simple");
			rm.bind(prog);
			prog.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
			rm.texManager.bindTextureID("black");
			rm.render(rm.meshManager.getMeshByName(defaultMirrorMesh));
		}
	}
		
	@Override
	public void setPreview(boolean aIsPreview) {
		super.setPreview(aIsPreview);
		
		// A preview instance turns the camera off, undoing the enable done in the constructor.
		if (hardwareCameraManager != null && aIsPreview) {
			// when used to show a preview image, don't allow the camera to turn on
			hardwareCameraManager.disableCamera();
		}
    }
	
	
	@Override
	public void onPause() {
		super.onPause();
		if (hardwareCameraManager != null) {
			hardwareCameraManager.onPause();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (hardwareCameraManager != null) {
			hardwareCameraManager.onResume();
		}
	}
	@Override
	public void onDestroy() {
		// The camera manager is torn down before the base renderer.
		if (hardwareCameraManager != null) {
			hardwareCameraManager.onDestroy();
		}
		super.onDestroy();
	}
	
	
	@Override
    public void onContextChanged() {
		
		// These program names must match the ones drawMirror fetches.
		rm.shaderManager.createProgram("hardware_camera", "hardwarecamera_vs", "hardwarecamera_ps");
		rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps");
		
		reloadAssets = true;
	}

	
	private void precacheAssets() {
		// what drawMirror draws: the black fallback texture and every mirror mesh
		rm.texManager.loadTextureFromPath("black");
		// Loading every listed mirror mesh lets a mesh change from onMirrorSelect take effect
		// without another reload.
		for (final String mesh : AppContext.getResources().getStringArray(R.array.pref_mirror_values)) {
			rm.meshManager.createMeshFromFile(mesh);
		}
	}

	
	@Override
	public void onPictureTaken(final Bitmap picture, final int previewWidth, final int previewHeight, final int previewCameraFacing) {
		// intentionally empty; screenshots are taken from the rendered frame
	}
	
	
	public void onCameraOnRequested() {
		if (hardwareCameraManager != null) {
			hardwareCameraManager.enableCamera();
		}
	}
	public void onCameraOffRequested() {
		if (hardwareCameraManager != null) {
			hardwareCameraManager.disableCamera();
		}
	}
	public void onZoomInRequested(final float percentage) {
		if (hardwareCameraManager != null) {
			hardwareCameraManager.zoomIn(percentage);
		}
	}
	public void onZoomOutRequested(final float percentage) {
		if (hardwareCameraManager != null) {
			hardwareCameraManager.zoomOut(percentage);
		}
	}
	public void onScreenshotRequested() {
		// handled on the next frame by takePicture
		this.requestPicture = true;
	}
	public void onShareRequested() {
		// handled on the next frame by takePicture
		this.requestShare = true;
	}
	
	
	public void onCycleCameraRequested() {
		// Cycling needs more than one camera; with 2 cameras a stored index of 1 becomes (1+1) % 2
		// = 0.
		if (hardwareCameraManager != null && HardwareCameraManager.getCameraInfo().size() > 1) {
			final SharedPreferences prefs = context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS);
			final String prefCameraKey = AppContext.getResourceString(R.string.pref_camera);
			int cameraIndex = 0;
			try { cameraIndex = Integer.parseInt(prefs.getString(prefCameraKey, defaultCameraIndex)); } catch (final Exception ignore) {}
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString(prefCameraKey, String.format(Locale.US, "%d", (cameraIndex+1) % cameraCount));
			editor.commit(); // the listener will update the actual engine renderer
		}
	}
	
	
	public void onMirrorSelect() {
		final SharedPreferences prefs = context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS);
		final String prefMirrorKey = AppContext.getResourceString(R.string.pref_mirror);
		final String[] mirrorMeshList = AppContext.getResources().getStringArray(R.array.pref_mirror_values);
		// Stays empty if reading the preference throws, and then it matches no list entry.
		String prefMirror = "";
		try { 
			prefMirror = prefs.getString(prefMirrorKey, AppContext.getResourceString(R.string.pref_mirror_default));
			SysLog.writeV("current prefMirror: " + prefMirror);
		}
		catch (final Exception ignore) {}
		
		
		final SharedPreferences.Editor editor = prefs.edit();
		// Advances to the next entry and wraps from the last back to the first; a name not found
		// in the list is written back unchanged.
		for (int i=0; i<mirrorMeshList.length; i++) {
			if (TextUtils.equals(prefMirror, mirrorMeshList[i])) {
				if (i < mirrorMeshList.length-1) {
					prefMirror = mirrorMeshList[i+1];
				} else {
					prefMirror = mirrorMeshList[0];
				}
				break;
			}
		}
		editor.putString(prefMirrorKey, prefMirror);
		editor.commit();
	}
	
	private void takePicture() {
		// runs on the render thread so the screenshot can be read from GL
		if (requestPicture || requestShare) {
			// Read before the flags are cleared; when both flags were set, one screenshot is saved
			// with sharing on.
			final boolean shouldShare = requestShare;
			requestPicture = false;
			requestShare = false;
			if (taskExecutor != null) {
				final Bitmap bitmap = getScreenshot();
				taskExecutor.saveScreenshot(bitmap, shouldShare);
			}
		}
	}
	

}
