package valrarix._engine30;

import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * A triangle mesh with one or more frames (animation poses) in GL buffers.
 * <p>
 * Mesh files are plain text, one item per line, words split by spaces; blank lines and lines
 * starting with '#' are skipped:
 * <pre>
 * frame                          starts a new frame (optional before the first)
 * v x y z  nx ny nz  u v         a vertex of the current frame: position, normal, texcoord
 * f a b c                        a triangle of 0-based vertex indices, shared by every frame
 * </pre>
 * Every frame has the same number of vertices. Texture coordinates have v = 0 at the top of the
 * image.
 */
public class Mesh {
	private static final int FLOATS_PER_VERTEX = 8;
	/**
	 * 8 floats of 4 bytes give 32 bytes per vertex: position at byte 0, normal at 12, texcoord at
	 * 24.
	 */
	private static final int STRIDE = FLOATS_PER_VERTEX * 4;

	private final float[][] frames;
	private final short[] indices;
	private int[] frameVBOs = null;
	private int indexVBO = -1;

	private Mesh(float[][] frames, short[] indices) {
		this.frames = frames;
		this.indices = indices;
	}

	/** Reads a mesh in the text format above; throws on a malformed line. */
	public static Mesh parse(String name, Reader source) throws IOException {
		final BufferedReader reader = new BufferedReader(source);
		final ArrayList<ArrayList<Float>> frames = new ArrayList<ArrayList<Float>>();
		final ArrayList<Short> indices = new ArrayList<Short>();
		String line;
		int lineNumber = 0;
		while ((line = reader.readLine()) != null) {
			lineNumber++;
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			// Only the first word is checked for "frame"; "v" and "f" need their exact word
			// counts.
			final String[] w = line.split("\\s+");
			try {
				if (w[0].equals("frame")) {
					frames.add(new ArrayList<Float>());
				} else if (w[0].equals("v") && w.length == 1 + FLOATS_PER_VERTEX) {
					// Vertices before any "frame" line go into an implicit first frame.
					if (frames.isEmpty()) frames.add(new ArrayList<Float>());
					final ArrayList<Float> frame = frames.get(frames.size() - 1);
					for (int i = 1; i < w.length; i++) frame.add(Float.parseFloat(w[i]));
				} else if (w[0].equals("f") && w.length == 4) {
					// Indices are parsed as signed shorts, so no vertex past index 32767 can be
					// referenced.
					for (int i = 1; i < 4; i++) indices.add(Short.parseShort(w[i]));
				} else {
					// Caught just below and rethrown with the mesh name, line number and line
					// text.
					throw new IOException("bad line");
				}
			} catch (NumberFormatException e) {
				throw new IOException("bad number");
			} catch (IOException e) {
				throw new IOException("Mesh " + name + " line " + lineNumber + ": " + e.getMessage() + ": " + line);
			}
		}
		if (frames.isEmpty() || frames.get(0).isEmpty() || indices.isEmpty()) {
			throw new IOException("Mesh " + name + " has no vertices or no triangles");
		}
		final float[][] frameData = new float[frames.size()][];
		for (int f = 0; f < frameData.length; f++) {
			final ArrayList<Float> frame = frames.get(f);
			// A "frame" line with no vertices after it fails here too, as an empty frame.
			if (frame.size() != frames.get(0).size()) {
				throw new IOException("Mesh " + name + " frame " + f + " has another vertex count");
			}
			frameData[f] = new float[frame.size()];
			for (int i = 0; i < frameData[f].length; i++) frameData[f][i] = frame.get(i);
		}
		// Vertices per frame, e.g. 24 floats give 3 vertices; every index must be below this.
		final int count = frameData[0].length / FLOATS_PER_VERTEX;
		final short[] indexData = new short[indices.size()];
		for (int i = 0; i < indexData.length; i++) {
			indexData[i] = indices.get(i);
			if (indexData[i] < 0 || indexData[i] >= count) {
				throw new IOException("Mesh " + name + " index " + indexData[i] + " out of range");
			}
		}
		return new Mesh(frameData, indexData);
	}

	/** Copies the vertices and indices into GL buffers of the current context. */
	public void upload() {
		// One buffer per frame plus one for the indices, which take the last id.
		final int[] ids = new int[frames.length + 1];
		GL20.gl.glGenBuffers(ids.length, ids, 0);
		frameVBOs = new int[frames.length];
		for (int f = 0; f < frames.length; f++) {
			frameVBOs[f] = ids[f];
			final FloatBuffer fb = ByteBuffer.allocateDirect(frames[f].length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			fb.put(frames[f]).position(0);
			GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameVBOs[f]);
			GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, frames[f].length * 4, fb, GLES20.GL_STATIC_DRAW);
		}
		indexVBO = ids[frames.length];
		final ShortBuffer sb = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		sb.put(indices).position(0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVBO);
		GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, sb, GLES20.GL_STATIC_DRAW);
		// Leaves no buffer bound once the upload is done.
		renderFrame_clear();
	}

	/** Frees the GL buffers. */
	public void unload() {
		if (frameVBOs == null) return;
		final int[] ids = new int[frameVBOs.length + 1];
		System.arraycopy(frameVBOs, 0, ids, 0, frameVBOs.length);
		ids[frameVBOs.length] = indexVBO;
		GL20.gl.glDeleteBuffers(ids.length, ids, 0);
		frameVBOs = null;
		indexVBO = -1;
	}

	/**
	 * Points program's position, normal and texcoord inputs at frame (wrapped into the frame
	 * count) and binds the indices. nextFrame and blend are not used (callers pass -1 and 0).
	 */
	public void renderFrame_setup(ShaderProgram program, int frame, int nextFrame, float blend) {
		// Needs upload() first, as frameVBOs is null before it. frame must not be negative, since
		// % keeps the sign.
		final int vbo = frameVBOs[frame % frames.length];
		program.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, vbo, GLES20.GL_FLOAT, false, STRIDE, 0);
		program.setAttribute(ShaderProgram.ARG_ATTRIB_NORMAL, vbo, GLES20.GL_FLOAT, false, STRIDE, 12);
		program.setAttribute(ShaderProgram.ARG_ATTRIB_TEXCOORD0, vbo, GLES20.GL_FLOAT, false, STRIDE, 24);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVBO);
	}

	/** Draws the triangles with what renderFrame_setup bound; may be repeated between uniforms. */
	public void renderFrame_render() {
		// Offset 0 is into the element buffer bound by renderFrame_setup.
		GL20.gl.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, 0);
	}

	/** Unbinds the mesh's buffers, so later client-memory attributes are read as pointers again. */
	public void renderFrame_clear() {
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	/** Draws the first frame with program. */
	public void render(ShaderProgram program) {
		renderFrame_setup(program, 0, -1, 0);
		renderFrame_render();
		renderFrame_clear();
	}
}
