package valrarix._engine30;

import android.content.Context;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Builds ShaderPrograms from GLSL sources kept as raw resources (res/raw/NAME.glsl) and keeps
 * them by name for the GL context it was made in.
 */
public class ShaderManager {
	private final Context context;
	private final HashMap<String, ShaderProgram> programs = new HashMap<String, ShaderProgram>();

	public ShaderManager(Context context) {
		this.context = context;
	}

	/**
	 * Compiles the raw resources vertexName and pixelName, links them and keeps the program under
	 * name, in place of any program of that name. Throws when a source is missing or fails to
	 * compile, or (in ShaderProgram) when the link fails.
	 */
	public ShaderProgram createProgram(String name, String vertexName, String pixelName) {
		final int vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexName);
		final int ps;
		// If the fragment shader fails, the vertex shader is deleted before rethrowing, so a
		// failed build leaves no shader behind.
		try {
			ps = compileShader(GLES20.GL_FRAGMENT_SHADER, pixelName);
		} catch (RuntimeException e) {
			GL20.gl.glDeleteShader(vs);
			throw e;
		}
		final ShaderProgram program;
		try {
			program = new ShaderProgram(vs, ps);
		} finally {
			// A shader deleted while attached lives on until ShaderProgram.unload detaches it.
			GL20.gl.glDeleteShader(vs);
			GL20.gl.glDeleteShader(ps);
		}
		// The old program is replaced only after the new one has compiled and linked. A failed
		// build leaves the old program kept and usable.
		final ShaderProgram old = programs.put(name, program);
		if (old != null) {
			old.unload();
		}
		return program;
	}

	/** The program kept under name, or null. */
	public ShaderProgram getProgram(String name) {
		return programs.get(name);
	}

	private int compileShader(int type, String resourceName) {
		final String source = readRawText(resourceName);
		final int id = GL20.gl.glCreateShader(type);
		GL20.gl.glShaderSource(id, source);
		GL20.gl.glCompileShader(id);
		final int[] status = new int[1];
		GL20.gl.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			// The log is read before the delete, because it belongs to the shader object.
			final String log = GL20.gl.glGetShaderInfoLog(id);
			GL20.gl.glDeleteShader(id);
			throw new RuntimeException("Couldn't compile shader " + resourceName + ": " + log);
		}
		return id;
	}

	private String readRawText(String resourceName) {
		final int resID = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
		if (resID == 0) {
			throw new RuntimeException("No raw resource " + resourceName);
		}
		try {
			final InputStream in = context.getResources().openRawResource(resID);
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buf = new byte[4096];
				int n;
				// Bytes are gathered first and decoded as UTF-8 once at the end. A multi-byte
				// character split across two reads therefore stays whole.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Couldn't read raw resource " + resourceName, e);
		}
	}
}
