/*
 * Wraps GLES20 in a single instance whose binding cache lives in static fields. glUseProgram,
 * glBindBuffer, glActiveTexture and glBindTexture compare the requested id with the cached one and
 * skip the GL call when the two match. The delete calls clear any cached id they remove, so a
 * later object that reuses that id is bound for real. The cache has no synchronization and no
 * per-context split, so it only reflects GL while every bind goes through this class and
 * resetState runs after a context change. enumerate and checkGLError only log, and the remaining
 * methods forward their arguments unchanged.
 */
package valrarix._engine30;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * The engine's OpenGL ES 2.0 entry point. Every call forwards to GLES20 on the current thread's
 * context. The bound program, array/element buffers, active texture unit and the textures bound per
 * unit are remembered so that repeated binds of the same object are not sent again; resetState()
 * forgets them whenever another context becomes current.
 */
public final class GL20 {
    /**
     * The only instance, since the constructor is private; because the cache fields are static,
     * every caller shares one record of the bindings.
     */
    public static final GL20 gl = new GL20();
    
    /**
     * -1 marks a binding as not known, so the next bind of a real id differs from it and is sent.
     */
    private static final int UNKNOWN = -1;
    /**
     * Texture units 0 to 31 are tracked; a bind while a higher unit is active goes straight to GL
     * without caching.
     */
    private static final int MAX_UNITS = 32;
    // Texture targets whose bindings are remembered: 2D, external (camera) textures.
    private static final int[] TEXTURE_TARGETS = {
        GLES20.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
    };
    
    private static int boundProgram = UNKNOWN;
    private static int boundArrayBuffer = UNKNOWN;
    private static int boundElementBuffer = UNKNOWN;
    private static int activeUnit = UNKNOWN;
    /**
     * Indexed by [target row][unit number]: boundTextures[1][3] holds the external texture bound
     * on GL_TEXTURE3.
     */
    private static final int[][] boundTextures = new int[TEXTURE_TARGETS.length][MAX_UNITS];
    
    static {
        // Without this fill the texture table would start at 0, so a first bind of texture 0 would
        // match and never reach GL.
        resetState();
    }
    
    private GL20() {
    }
    
    
    /****************************************************************
     * State
     ****************************************************************/
    
    /** Reads the limits of the current context and logs them. */
    public void enumerate() {
        // One array is reused as the output slot for each integer query in turn.
        int[] v = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, v, 0);
        int maxTextureSize = v[0];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, v, 0);
        int maxTextureImageUnits = v[0];
        GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, v, 0);
        int maxVertexAttribs = v[0];
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        SysLog.writeD("GL20.enumerate() max texture size %d, texture units %d, vertex attribs %d", maxTextureSize, maxTextureImageUnits, maxVertexAttribs);
        SysLog.writeD("GL20.enumerate() extensions %s", extensions);
    }
    
    /** Logs every pending GL error until GL_NO_ERROR. */
    public static void checkGLError() {
        int err;
        // glGetError returns and clears one error flag per call, so the loop runs until every
        // pending flag has been drained.
        while ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            SysLog.writeD("GL error 0x%x", err);
        }
    }
    
    /** Forgets the remembered bindings; the next bind of any object is sent to GL. */
    public static void resetState() {
        boundProgram = UNKNOWN;
        boundArrayBuffer = UNKNOWN;
        boundElementBuffer = UNKNOWN;
        activeUnit = UNKNOWN;
        for (int[] units : boundTextures) {
            Arrays.fill(units, UNKNOWN);
        }
    }
    
    /**
     * Gives the row in boundTextures for a target, or -1 for a target that is not cached, such as
     * a cube map.
     */
    private static int targetIndex(int target) {
        for (int i = 0; i < TEXTURE_TARGETS.length; ++i) {
            if (TEXTURE_TARGETS[i] == target) return i;
        }
        return -1;
    }
    
    
    /****************************************************************
     * Bindings (remembered)
     ****************************************************************/
    
    public void glUseProgram(int program) {
        if (program != boundProgram) {
            GLES20.glUseProgram(program);
            boundProgram = program;
        }
    }
    
    public void glBindBuffer(int target, int buffer) {
        // Only these two targets are cached; a bind to any other target skips both checks and is
        // always sent.
        if (target == GLES20.GL_ARRAY_BUFFER) {
            if (buffer == boundArrayBuffer) return;
            boundArrayBuffer = buffer;
        } else if (target == GLES20.GL_ELEMENT_ARRAY_BUFFER) {
            if (buffer == boundElementBuffer) return;
            boundElementBuffer = buffer;
        }
        GLES20.glBindBuffer(target, buffer);
    }
    
    public void glActiveTexture(int texture) {
        if (texture != activeUnit) {
            GLES20.glActiveTexture(texture);
            activeUnit = texture;
        }
    }
    
    public void glBindTexture(int target, int texture) {
        int t = targetIndex(target);
        // Turns the unit enum into an index: GL_TEXTURE2 gives 2. While activeUnit is UNKNOWN, the
        // index comes out negative.
        int unit = activeUnit - GLES20.GL_TEXTURE0;
        // The cache is used only when the target is tracked and the active unit is known and in
        // range; otherwise the bind is sent and not remembered.
        if (t >= 0 && activeUnit != UNKNOWN && unit >= 0 && unit < MAX_UNITS) {
            if (boundTextures[t][unit] == texture) return;
            boundTextures[t][unit] = texture;
        }
        GLES20.glBindTexture(target, texture);
    }
    
    // A program deleted while in use stays in use in GL (it is only flagged for deletion); it is
    // forgotten anyway, as a new program may get its id. Deleted buffers/textures are unbound in GL.
    public void glDeleteProgram(int program) {
        GLES20.glDeleteProgram(program);
        // Clearing the cached id means a new program that gets the same id will still be sent by
        // glUseProgram.
        if (program == boundProgram) boundProgram = UNKNOWN;
    }
    
    public void glDeleteBuffers(int n, IntBuffer buffers) {
        GLES20.glDeleteBuffers(n, buffers);
        forgetBuffers(n, buffers);
    }
    
    public void glDeleteBuffers(int n, int[] buffers, int offset) {
        GLES20.glDeleteBuffers(n, buffers, offset);
        // wrap sets the buffer's position to offset, and forgetBuffers starts reading from that
        // position.
        forgetBuffers(n, IntBuffer.wrap(buffers, offset, n));
    }
    
    private static void forgetBuffers(int n, IntBuffer buffers) {
        // Absolute gets from the position leave the caller's buffer position where it was; with n
        // = 2 and position 4, entries 4 and 5 are checked.
        int p = buffers.position();
        for (int i = 0; i < n; ++i) {
            int b = buffers.get(p + i);
            if (b == boundArrayBuffer) boundArrayBuffer = UNKNOWN;
            if (b == boundElementBuffer) boundElementBuffer = UNKNOWN;
        }
    }
    
    public void glDeleteTextures(int n, int[] textures, int offset) {
        GLES20.glDeleteTextures(n, textures, offset);
        // The ids are cleared from the cache after GL deletes them, so a texture created later
        // with the same id is bound for real.
        forgetTextures(n, IntBuffer.wrap(textures, offset, n));
    }
    
    private static void forgetTextures(int n, IntBuffer textures) {
        int p = textures.position();
        for (int i = 0; i < n; ++i) {
            int tex = textures.get(p + i);
            // Every target row and every unit is scanned, because one texture id may be cached in
            // several slots.
            for (int[] units : boundTextures) {
                for (int u = 0; u < MAX_UNITS; ++u) {
                    if (units[u] == tex) units[u] = UNKNOWN;
                }
            }
        }
    }
    
    
    /****************************************************************
     * Forwarded calls
     ****************************************************************/
    
    public void glFinish() { GLES20.glFinish(); }
    /**
     * Returns a single error flag without logging it, unlike checkGLError, which drains and logs
     * them all.
     */
    public int glGetError() { return GLES20.glGetError(); }
    
    public void glViewport(int x, int y, int width, int height) { GLES20.glViewport(x, y, width, height); }
    public void glClearColor(float red, float green, float blue, float alpha) { GLES20.glClearColor(red, green, blue, alpha); }
    public void glClear(int mask) { GLES20.glClear(mask); }
    public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) { GLES20.glReadPixels(x, y, width, height, format, type, pixels); }
    
    // Shaders and programs
    public int glCreateShader(int type) { return GLES20.glCreateShader(type); }
    public void glShaderSource(int shader, String string) { GLES20.glShaderSource(shader, string); }
    public void glCompileShader(int shader) { GLES20.glCompileShader(shader); }
    public void glGetShaderiv(int shader, int pname, int[] params, int offset) { GLES20.glGetShaderiv(shader, pname, params, offset); }
    public String glGetShaderInfoLog(int shader) { return GLES20.glGetShaderInfoLog(shader); }
    public void glDeleteShader(int shader) { GLES20.glDeleteShader(shader); }
    public int glCreateProgram() { return GLES20.glCreateProgram(); }
    public void glAttachShader(int program, int shader) { GLES20.glAttachShader(program, shader); }
    public void glDetachShader(int program, int shader) { GLES20.glDetachShader(program, shader); }
    public void glLinkProgram(int program) { GLES20.glLinkProgram(program); }
    public void glGetProgramiv(int program, int pname, IntBuffer params) { GLES20.glGetProgramiv(program, pname, params); }
    public String glGetProgramInfoLog(int program) { return GLES20.glGetProgramInfoLog(program); }
    public int glGetAttribLocation(int program, String name) { return GLES20.glGetAttribLocation(program, name); }
    public int glGetUniformLocation(int program, String name) { return GLES20.glGetUniformLocation(program, name); }
    
    // Uniforms
    public void glUniform1i(int location, int x) { GLES20.glUniform1i(location, x); }
    public void glUniform1f(int location, float x) { GLES20.glUniform1f(location, x); }
    public void glUniform2f(int location, float x, float y) { GLES20.glUniform2f(location, x, y); }
    public void glUniform3f(int location, float x, float y, float z) { GLES20.glUniform3f(location, x, y, z); }
    public void glUniform4f(int location, float x, float y, float z, float w) { GLES20.glUniform4f(location, x, y, z, w); }
    public void glUniform1fv(int location, int count, FloatBuffer v) { GLES20.glUniform1fv(location, count, v); }
    public void glUniform2fv(int location, int count, FloatBuffer v) { GLES20.glUniform2fv(location, count, v); }
    public void glUniform3fv(int location, int count, FloatBuffer v) { GLES20.glUniform3fv(location, count, v); }
    public void glUniform4fv(int location, int count, FloatBuffer v) { GLES20.glUniform4fv(location, count, v); }
    public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) { GLES20.glUniformMatrix4fv(location, count, transpose, value); }
    
    // Vertex data and drawing
    public void glGenBuffers(int n, IntBuffer buffers) { GLES20.glGenBuffers(n, buffers); }
    public void glGenBuffers(int n, int[] buffers, int offset) { GLES20.glGenBuffers(n, buffers, offset); }
    public void glBufferData(int target, int size, Buffer data, int usage) { GLES20.glBufferData(target, size, data, usage); }
    public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) { GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, ptr); }
    /**
     * With this overload, offset is a byte offset into the array buffer bound through
     * glBindBuffer, so that buffer has to be bound first.
     */
    public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) { GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset); }
    public void glEnableVertexAttribArray(int index) { GLES20.glEnableVertexAttribArray(index); }
    public void glDisableVertexAttribArray(int index) { GLES20.glDisableVertexAttribArray(index); }
    /**
     * offset is a byte offset into the element array buffer that is currently bound.
     */
    public void glDrawElements(int mode, int count, int type, int offset) { GLES20.glDrawElements(mode, count, type, offset); }
    
    // Textures
    public void glGenTextures(int n, int[] textures, int offset) { GLES20.glGenTextures(n, textures, offset); }
    public void glTexParameteri(int target, int pname, int param) { GLES20.glTexParameteri(target, pname, param); }
}
