package valrarix._engine30;

import android.content.Context;

/**
 * The render state of one GL context: its shader, mesh and texture managers, the camera, the
 * bound program and the model matrix. Model operations apply after the ones before them, so
 * rotate-then-translate turns the object about its own centre and then moves it.
 */
public class RenderManager {
	public final ShaderManager shaderManager;
	public final MeshManager meshManager;
	public final TextureManager texManager;

	private Camera camera = null;
	private ShaderProgram boundProgram = null;

	/**
	 * Scratch matrices reused on every call so drawing allocates nothing. Each holds its value
	 * only until the next call that writes it.
	 */
	private final Matrix4 matModel = new Matrix4();
	private final Matrix4 matOp = new Matrix4();
	private final Matrix4 matModelView = new Matrix4();
	private final Matrix4 matModelViewProj = new Matrix4();
	private final Matrix4 matInverse = new Matrix4();

	/** Fresh managers for the GL context current on this thread. */
	public RenderManager(Context context) {
		shaderManager = new ShaderManager(context);
		meshManager = new MeshManager(context);
		texManager = new TextureManager(context);
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}

	/** Makes program current; null unbinds the current one and leaves no program in use. */
	public void bind(ShaderProgram program) {
		// Only a switch to a different program unbinds the old one. Binding the same program again
		// leaves it bound.
		if (boundProgram != null && boundProgram != program) {
			boundProgram.unbind();
		}
		boundProgram = program;
		GL20.gl.glUseProgram(program == null ? 0 : program.getID());
	}

	public void matModelIdentity() {
		matModel.setIdentity();
	}

	/** Sets the model matrix to a rotation of angle degrees about (x, y, z). */
	public void matModelCreateRotation(float angle, float x, float y, float z) {
		matModel.createRotation(angle, x, y, z);
	}

	/** Rotates the model by angle degrees about (x, y, z), after what it holds. */
	public void matModelRotate(float angle, float x, float y, float z) {
		matOp.createRotation(angle, x, y, z);
		// The argument order matches view times model below: the new rotation goes on the right of
		// what the model already holds.
		Matrix4.matrixMultiply(matModel, matOp, matModel);
	}

	/** Moves the model by (x, y, z), after what it holds. */
	public void matModelTranslate(float x, float y, float z) {
		matModel.translate(x, y, z);
	}

	/**
	 * Uploads the model, the camera's view and projection, their products and the inverses to
	 * the bound program; slots the program lacks are skipped by ShaderProgram.
	 */
	public void bindTransforms() {
		final ShaderProgram sp = boundProgram;
		if (sp == null) return;
		// A camera must be set before anything is drawn with a program bound, or this line throws
		// a NullPointerException.
		final Matrix4 view = camera.getMatCamera();
		final Matrix4 proj = camera.getMatProjection();
		// Model-view is built first because the model-view-projection product reuses it.
		Matrix4.matrixMultiply(matModelView, view, matModel);
		Matrix4.matrixMultiply(matModelViewProj, proj, matModelView);
		sp.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL, matModel);
		sp.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_VIEW, view);
		sp.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_PROJECTION, proj);
		sp.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW, matModelView);
		sp.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEWPROJ, matModelViewProj);
		// Inverses are computed only when the program declares them. They share matInverse, so
		// each one is uploaded before the next overwrites it.
		if (sp.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE)) {
			Matrix4.invert(matInverse, matModel);
			sp.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE, matInverse);
		}
		if (sp.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE)) {
			Matrix4.invert(matInverse, matModelView);
			sp.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, matInverse);
		}
	}

	/** Draws mesh (its first frame) with the bound program and the current transforms. */
	public void render(Mesh mesh) {
		bindTransforms();
		mesh.render(boundProgram);
	}
}
