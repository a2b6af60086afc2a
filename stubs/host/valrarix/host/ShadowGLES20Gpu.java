// Stand-in for the GPU behind android.opengl.GLES20 (natives are no-ops under Robolectric): object names, shader compile/link, variable locations from the sources, errors, clear and read-back.
package valrarix.host;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Fakes GLES20 with in-memory state: one counter names textures, buffers, framebuffers, shaders
 * and programs; maps keep each shader's and program's source, status, log and locations; a
 * viewport-sized int array holds the pixels that glClear fills and glReadPixels returns; the first
 * error stays until glGetError reads it.
 */
@Implements(GLES20.class)
public class ShadowGLES20Gpu {
    private static final Pattern DECLARATION = Pattern.compile("\\b(attribute|uniform)\\s+(?:(?:lowp|mediump|highp)\\s+)?\\w+\\s+([^;]+);");

    private static class Shader {
        final int type;
        String source = "";
        boolean compiled;
        String log = "";
        Shader(int type) { this.type = type; }
    }

    private static class Program {
        final List<Integer> shaders = new ArrayList<>();
        boolean linked;
        String log = "";
        final Map<String, Integer> attribs = new HashMap<>();
        final Map<String, Integer> uniforms = new HashMap<>();
    }

    private static int nextName;
    private static Map<Integer, Shader> shaders;
    private static Map<Integer, Program> programs;
    private static int error;
    private static float[] clearColor;
    private static int fbWidth;
    private static int fbHeight;
    private static int[] framebuffer;
    private static boolean scissorTest;
    private static int[] scissor;

    static {
        reset();
    }

    @Resetter
    public static synchronized void reset() {
        nextName = 1;
        shaders = new HashMap<>();
        programs = new HashMap<>();
        error = GLES20.GL_NO_ERROR;
        clearColor = new float[4];
        fbWidth = 0;
        fbHeight = 0;
        framebuffer = new int[0];
        scissorTest = false;
        scissor = new int[4];
    }

    private static void setError(int e) {
        if (error == GLES20.GL_NO_ERROR) error = e;
    }

    @Implementation
    protected static synchronized int glGetError() {
        int e = error;
        error = GLES20.GL_NO_ERROR;
        return e;
    }

    // Names
    @Implementation
    protected static synchronized void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; ++i) textures[offset + i] = nextName++;
    }

    @Implementation
    protected static synchronized void glGenTextures(int n, IntBuffer textures) {
        for (int i = 0; i < n; ++i) textures.put(textures.position() + i, nextName++);
    }

    @Implementation
    protected static synchronized void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; ++i) buffers[offset + i] = nextName++;
    }

    @Implementation
    protected static synchronized void glGenBuffers(int n, IntBuffer buffers) {
        for (int i = 0; i < n; ++i) buffers.put(buffers.position() + i, nextName++);
    }

    @Implementation
    protected static synchronized void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        for (int i = 0; i < n; ++i) framebuffers[offset + i] = nextName++;
    }

    // Limits read by GL20.enumerate()
    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        switch (pname) {
            // These values are fixed here; a real context reports the device's own limits and
            // accepts many more names that give GL_INVALID_ENUM in this stub.
            case GLES20.GL_MAX_TEXTURE_SIZE: params[offset] = 4096; break;
            case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS: params[offset] = 16; break;
            case GLES20.GL_MAX_VERTEX_ATTRIBS: params[offset] = 16; break;
            default: setError(GLES20.GL_INVALID_ENUM);
        }
    }

    // Shaders
    @Implementation
    protected static synchronized int glCreateShader(int type) {
        if (type != GLES20.GL_VERTEX_SHADER && type != GLES20.GL_FRAGMENT_SHADER) {
            setError(GLES20.GL_INVALID_ENUM);
            return 0;
        }
        int name = nextName++;
        shaders.put(name, new Shader(type));
        return name;
    }

    @Implementation
    protected static synchronized void glShaderSource(int shader, String string) {
        Shader s = shaders.get(shader);
        if (s == null) setError(GLES20.GL_INVALID_VALUE);
        else s.source = string == null ? "" : string;
    }

    /** A shader compiles when its source, comments removed, declares main(). */
    @Implementation
    protected static synchronized void glCompileShader(int shader) {
        Shader s = shaders.get(shader);
        if (s == null) {
            setError(GLES20.GL_INVALID_VALUE);
            return;
        }
        s.compiled = Pattern.compile("\\bvoid\\s+main\\s*\\(").matcher(stripComments(s.source)).find();
        s.log = s.compiled ? "" : "ERROR: 0:1: no main() defined";
    }

    @Implementation
    protected static synchronized void glDeleteShader(int shader) {
        // Removes the shader at once; real GL only flags an attached shader for deletion, so here
        // relinking a program that still holds it fails as not compiled.
        shaders.remove(shader);
    }

    @Implementation
    protected static synchronized void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        Shader s = shaders.get(shader);
        if (s == null) setError(GLES20.GL_INVALID_VALUE);
        else if (pname == GLES20.GL_COMPILE_STATUS) params[offset] = s.compiled ? 1 : 0;
        else if (pname == GLES20.GL_INFO_LOG_LENGTH) params[offset] = s.log.isEmpty() ? 0 : s.log.length() + 1;
        else if (pname == GLES20.GL_SHADER_TYPE) params[offset] = s.type;
        else setError(GLES20.GL_INVALID_ENUM);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        int[] v = {params.get(params.position())};
        glGetShaderiv(shader, pname, v, 0);
        params.put(params.position(), v[0]);
    }

    @Implementation
    protected static synchronized String glGetShaderInfoLog(int shader) {
        Shader s = shaders.get(shader);
        return s == null ? "" : s.log;
    }

    // Programs
    @Implementation
    protected static synchronized int glCreateProgram() {
        int name = nextName++;
        programs.put(name, new Program());
        return name;
    }

    @Implementation
    protected static synchronized void glDeleteProgram(int program) {
        programs.remove(program);
    }

    @Implementation
    protected static synchronized void glAttachShader(int program, int shader) {
        Program p = programs.get(program);
        if (p == null || !shaders.containsKey(shader)) setError(GLES20.GL_INVALID_VALUE);
        else if (p.shaders.contains(shader)) setError(GLES20.GL_INVALID_OPERATION);
        else p.shaders.add(shader);
    }

    @Implementation
    protected static synchronized void glDetachShader(int program, int shader) {
        Program p = programs.get(program);
        if (p == null) setError(GLES20.GL_INVALID_VALUE);
        else if (!p.shaders.remove((Integer) shader)) setError(GLES20.GL_INVALID_OPERATION);
    }

    /**
     * Links when one compiled vertex and one compiled fragment shader are attached. Attributes get
     * locations in the vertex shader's order of declaration, uniforms of both shaders in theirs.
     */
    @Implementation
    protected static synchronized void glLinkProgram(int program) {
        Program p = programs.get(program);
        if (p == null) {
            setError(GLES20.GL_INVALID_VALUE);
            return;
        }
        p.attribs.clear();
        p.uniforms.clear();
        int vertex = 0, fragment = 0;
        boolean compiled = true;
        for (int name : p.shaders) {
            Shader s = shaders.get(name);
            compiled &= s != null && s.compiled;
            if (s == null) continue;
            if (s.type == GLES20.GL_VERTEX_SHADER) ++vertex;
            else ++fragment;
            Matcher m = DECLARATION.matcher(stripComments(s.source));
            while (m.find()) {
                Map<String, Integer> names = m.group(1).equals("attribute") ? p.attribs : p.uniforms;
                for (String declarator : m.group(2).split(",")) {
                    String var = declarator.replaceAll("\\[.*", "").trim();
                    // Numbers every declared variable in turn; real GL locates only active ones,
                    // in its own order, and also takes name[0] for an array, which here gives -1.
                    if (!names.containsKey(var)) names.put(var, names.size());
                }
            }
        }
        p.linked = compiled && vertex == 1 && fragment == 1;
        p.log = p.linked ? "" : !compiled ? "ERROR: an attached shader is not compiled" : "ERROR: needs one vertex and one fragment shader";
    }

    @Implementation
    protected static synchronized void glGetProgramiv(int program, int pname, int[] params, int offset) {
        Program p = programs.get(program);
        if (p == null) setError(GLES20.GL_INVALID_VALUE);
        else if (pname == GLES20.GL_LINK_STATUS) params[offset] = p.linked ? 1 : 0;
        else if (pname == GLES20.GL_INFO_LOG_LENGTH) params[offset] = p.log.isEmpty() ? 0 : p.log.length() + 1;
        else if (pname == GLES20.GL_ATTACHED_SHADERS) params[offset] = p.shaders.size();
        else setError(GLES20.GL_INVALID_ENUM);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        int[] v = {params.get(params.position())};
        glGetProgramiv(program, pname, v, 0);
        params.put(params.position(), v[0]);
    }

    @Implementation
    protected static synchronized String glGetProgramInfoLog(int program) {
        Program p = programs.get(program);
        return p == null ? "" : p.log;
    }

    @Implementation
    protected static synchronized int glGetAttribLocation(int program, String name) {
        return location(program, name, true);
    }

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        return location(program, name, false);
    }

    private static int location(int program, String name, boolean attrib) {
        Program p = programs.get(program);
        if (p == null) {
            setError(GLES20.GL_INVALID_VALUE);
            return -1;
        }
        if (!p.linked) {
            setError(GLES20.GL_INVALID_OPERATION);
            return -1;
        }
        Integer loc = (attrib ? p.attribs : p.uniforms).get(name);
        return loc == null ? -1 : loc;
    }

    // Framebuffer, sized by the viewport: glClear fills it (or the scissor box) with the clear
    // colour, glReadPixels reads it back, rows bottom first.
    @Implementation
    protected static synchronized void glViewport(int x, int y, int width, int height) {
        // Real glViewport leaves the surface size alone; here a new size replaces the framebuffer
        // and drops its pixels, and x and y are ignored.
        if (width < 0 || height < 0) {
            setError(GLES20.GL_INVALID_VALUE);
        } else if (width != fbWidth || height != fbHeight) {
            fbWidth = width;
            fbHeight = height;
            framebuffer = new int[width * height];
        }
    }

    @Implementation
    protected static synchronized void glEnable(int cap) {
        if (cap == GLES20.GL_SCISSOR_TEST) scissorTest = true;
    }

    @Implementation
    protected static synchronized void glDisable(int cap) {
        if (cap == GLES20.GL_SCISSOR_TEST) scissorTest = false;
    }

    @Implementation
    protected static synchronized void glScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    @Implementation
    protected static synchronized void glClearColor(float red, float green, float blue, float alpha) {
        clearColor = new float[] {red, green, blue, alpha};
    }

    @Implementation
    protected static synchronized void glClear(int mask) {
        // Only colour is kept, so the depth and stencil bits, which real GL clears, do nothing
        // here.
        if ((mask & GLES20.GL_COLOR_BUFFER_BIT) == 0) return;
        int rgba = 0;
        for (int c = 0; c < 4; ++c) {
            rgba = (rgba << 8) | Math.round(Math.max(0.0f, Math.min(1.0f, clearColor[c])) * 255.0f);
        }
        int[] box = scissorTest ? scissor : new int[] {0, 0, fbWidth, fbHeight};
        for (int y = Math.max(0, box[1]); y < Math.min(fbHeight, box[1] + box[3]); ++y) {
            for (int x = Math.max(0, box[0]); x < Math.min(fbWidth, box[0] + box[2]); ++x) {
                framebuffer[y * fbWidth + x] = rgba;
            }
        }
    }

    @Implementation
    protected static synchronized void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        if (format != GLES20.GL_RGBA || type != GLES20.GL_UNSIGNED_BYTE) {
            setError(GLES20.GL_INVALID_OPERATION);
            return;
        }
        ByteBuffer b = (ByteBuffer) pixels;
        int p = b.position();
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                int fx = x + col, fy = y + row;
                // Outside the framebuffer this gives 0, where real GL leaves those bytes
                // undefined.
                int rgba = fx >= 0 && fy >= 0 && fx < fbWidth && fy < fbHeight ? framebuffer[fy * fbWidth + fx] : 0;
                for (int c = 0; c < 4; ++c) b.put(p + (row * width + col) * 4 + c, (byte) (rgba >>> (24 - 8 * c)));
            }
        }
    }

    private static String stripComments(String source) {
        return source.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\\n]*", " ");
    }
}
