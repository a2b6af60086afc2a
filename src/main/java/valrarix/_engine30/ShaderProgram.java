/*
 * Links one vertex and one fragment shader into a GL program, then resolves a fixed table of named
 * attributes, samplers and uniforms into locations stored in an array indexed by the ARG_
 * constants. The constructor links first and fills the table second, because the location lookups
 * need the linked program id. Every setter indexes the same table and silently does nothing when
 * the shader lacks that variable. The setters that take separate floats or vectors also check the
 * stored component count. unbind undoes per-draw attribute and texture-unit state, and unload
 * releases the program for good.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ShaderProgram {
    /**
     * Ids 0 to 14 are vertex attributes. createArgData uses the boundary NUM_ATTRIBUTES = 15 to
     * choose between attribute and uniform lookup, so new attribute ids must stay below it.
     */
    public static final int ARG_ATTRIB_NONE = -1;
    public static final int ARG_ATTRIB_POSITION = 0;
    public static final int ARG_ATTRIB_NORMAL = 1;
    public static final int ARG_ATTRIB_COLOR0 = 2;
    public static final int ARG_ATTRIB_TANGENT = 3;
    public static final int ARG_ATTRIB_TEXCOORD0 = 4;
    public static final int ARG_ATTRIB_TEXCOORD1 = 5;
    public static final int ARG_ATTRIB_POSITION_BLEND = 6;
    public static final int ARG_ATTRIB_NORMAL_BLEND = 7;
    public static final int ARG_ATTRIB_TANGENT_BLEND = 8;
    public static final int ARG_ATTRIB_INSTANCE_INDEX = 9;

    public static final int ARG_ATTRIB_VEC2_POSITION = 10;
    public static final int ARG_ATTRIB_FLOAT_POSITION = 11;
    public static final int ARG_ATTRIB_FLOAT_SIZE = 12;
    public static final int ARG_ATTRIB_SKININDEX = 13;
    public static final int ARG_ATTRIB_SKINWEIGHT = 14;

    /**
     * Sampler ids are looked up as uniforms, since they sit at 15 or above; setSample is the
     * setter meant for them.
     */
    public static final int ARG_SAMPLE_DIFFUSE = 15;
    public static final int ARG_SAMPLE_NORMALS = 16;
    public static final int ARG_SAMPLE_FLUID = 17;
    public static final int ARG_SAMPLE_INTENSITY = 18;
    public static final int ARG_SAMPLE_REFLECT = 19;
    public static final int ARG_SAMPLE_DETAIL = 20;
    public static final int ARG_SAMPLE_EX1 = 21;
    public static final int ARG_SAMPLE_EX2 = 22;

    /**
     * Matrix ids get a component count of 16 from getAttributeSize, which routes buffer setters to
     * glUniformMatrix4fv.
     */
    public static final int ARG_UNIFORM_MATRIX_MODEL = 23;
    public static final int ARG_UNIFORM_MATRIX_VIEW = 24;
    public static final int ARG_UNIFORM_MATRIX_MODELVIEW = 25;
    public static final int ARG_UNIFORM_MATRIX_PROJECTION = 26;
    public static final int ARG_UNIFORM_MATRIX_MODELVIEWPROJ = 27;
    public static final int ARG_UNIFORM_MATRIX_MODEL_INVERSE = 28;
    public static final int ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE = 29;
    public static final int ARG_UNIFORM_MATRIX_MISC = 30;

    public static final int ARG_UNIFORM_FLOAT_BLENDAMOUNT = 31;
    public static final int ARG_UNIFORM_VEC3_TRANSLATION = 32;
    public static final int ARG_UNIFORM_VEC3_OFFSET = 33;
    public static final int ARG_UNIFORM_VEC3_SCALE = 34;

    public static final int ARG_UNIFORM_FLOAT_ANGLE = 35;
    public static final int ARG_UNIFORM_FLOAT_DECAY = 36;
    public static final int ARG_UNIFORM_FLOAT_SIZE = 37;
    public static final int ARG_UNIFORM_FLOAT_SPEED = 38;
    public static final int ARG_UNIFORM_FLOAT_TIMEOFFSET = 39;
    public static final int ARG_UNIFORM_FLOAT_GLOSS = 40;
    public static final int ARG_UNIFORM_GRAVITY = 41;
    public static final int ARG_UNIFORM_COLOR0 = 42;
    public static final int ARG_UNIFORM_COLOR1 = 43;
    public static final int ARG_UNIFORM_COLOR2 = 44;
    public static final int ARG_UNIFORM_COLOR3 = 45;
    public static final int ARG_UNIFORM_VEC3_TEXELSIZE = 46;
    public static final int ARG_UNIFORM_VEC3_WIND = 47;
    public static final int ARG_UNIFORM_VEC3_DIRECTION = 48;
    public static final int ARG_UNIFORM_VEC2_SIZE = 49;
    public static final int ARG_UNIFORM_VEC4ARRAY_BONEQUAT = 50;
    public static final int ARG_UNIFORM_VEC4ARRAY_BONEPOS = 51;
    public static final int ARG_UNIFORM_VEC4_LIGHTSOURCE = 52;
    public static final int ARG_UNIFORM_MATRIX_CAMERA_TEXTURE = 53;
    public static final int ARG_SAMPLE_CAMERA = 54;

    /**
     * Entry i is GL_TEXTUREi, so setSample accepts texture units 0 to 9 only; a larger unit throws
     * ArrayIndexOutOfBoundsException from this array before any GL call.
     */
    private static final int[] _textureUnits = new int[]
    {
        GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2,
        GLES20.GL_TEXTURE3, GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5,
        GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7, GLES20.GL_TEXTURE8,
        GLES20.GL_TEXTURE9
    };

    /**
     * Number of leading ids treated as vertex attributes; unbind also walks exactly this range to
     * disable them.
     */
    private static final int NUM_ATTRIBUTES = 15;
    /**
     * One past the highest id, ARG_SAMPLE_CAMERA = 54; adding an ARG_ constant means raising this
     * and registering a name in fillArgumentArray.
     */
    private static final int _NUM_ARGUMENTS = 55;
    /**
     * Slot per ARG_ id holding the resolved location and component count, or null when the linked
     * program has no active variable of that name.
     */
    private final ArgumentData[] _argumentArray = new ArgumentData[_NUM_ARGUMENTS];
    private int _programID = -1;

    private final int _vsID;
    private final int _psID;

    /**
     * Shader-related messages go through SysLog.writeV.
     */
    public static void ShaderLog(String s)
    {
        SysLog.writeV(s);
    }

    /**
     * If linking fails, linkProgram throws before the shader ids are stored, so an instance always
     * wraps a linked program.
     */
    public ShaderProgram(final int vsID, final int psID)
    {
        _programID = linkProgram(vsID, psID);
        _vsID = vsID;
        _psID = psID;
        fillArgumentArray();
    }

    public int getID()
    {
        return _programID;
    }

    /**
     * True only when the name was found as an active variable at construction.
     */
    public boolean hasArgument(final int argName)
    {
        return (_argumentArray[argName] != null);
    }

    public int getArgumentID(final int argName)
    {
        ArgumentData arg = _argumentArray[argName];
        // Returns -1 for absent arguments, the same value GL returns for an unknown location.
        return (arg == null ? - 1 : arg.ID);
    }

    /**
     * Feeds client-side float data, with stride 0 meaning tightly packed components, and the
     * component count taken from the table, e.g. 2 for texcoords.
     */
    public void setAttribute(final int attributeID, final FloatBuffer buffer)
    {
        ArgumentData arg = _argumentArray[attributeID];
        if (arg != null)
        {
            GL20.gl.glVertexAttribPointer(arg.ID, arg.size, GLES20.GL_FLOAT, false, 0, buffer);
            GL20.gl.glEnableVertexAttribArray(arg.ID);
        }
    }   

    /**
     * Shorthand for tightly packed, unnormalized floats starting at byte 0 of the buffer object.
     */
    public void setAttribute(final int attributeID, final int vboID)
    {
        setAttribute(attributeID, vboID, GLES20.GL_FLOAT, false, 0, 0);
    }

    public void setAttribute(final int attributeID, final int vboID, final int type, final boolean normalize)
    {
        setAttribute(attributeID, vboID, type, normalize, 0, 0);
    }

    /**
     * Binds vboID to GL_ARRAY_BUFFER and leaves it bound; stride and offset are in bytes, e.g.
     * interleaved position(3)+texcoord(2) floats use stride 20 and offset 12 for the texcoord.
     */
    public void setAttribute(final int attributeID, final int vboID, final int type, final boolean normalize, final int stride, final int offset)
    {
        ArgumentData arg = _argumentArray[attributeID];
        if (arg != null)
        {
            GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID);
            GL20.gl.glVertexAttribPointer(arg.ID, arg.size, type, normalize, stride, offset);
            GL20.gl.glEnableVertexAttribArray(arg.ID);
        }
    }

    /**
     * count is the number of elements, not floats; for ARG_UNIFORM_VEC4ARRAY_BONEQUAT (size 4) a
     * count of 20 reads 80 floats from the buffer's current position.
     */
    public void setUniformArray(final int argumentID, final FloatBuffer buffer, final int count)
    {
        ArgumentData arg = _argumentArray[argumentID];
        if (arg != null)
        {
            // Only sizes 1, 2, 3, 4 and 16 have a case; any other stored size uploads nothing and
            // raises no error.
            switch (arg.size)
            {
                case 1: GL20.gl.glUniform1fv(arg.ID, count, buffer); break;
                case 2: GL20.gl.glUniform2fv(arg.ID, count, buffer); break;
                case 3: GL20.gl.glUniform3fv(arg.ID, count, buffer); break;
                case 4: GL20.gl.glUniform4fv(arg.ID, count, buffer); break;
                case 16: GL20.gl.glUniformMatrix4fv(arg.ID, count, false, buffer); break;
            }
        }
    }

    public void setUniform(final int argumentID, final FloatBuffer buffer)
    {
        ArgumentData arg = _argumentArray[argumentID];
        if (arg != null)
        {
            // Same dispatch as setUniformArray with a single element, reading from the buffer's
            // current position.
            switch (arg.size)
            {
                case 1: GL20.gl.glUniform1fv(arg.ID, 1, buffer); break;
                case 2: GL20.gl.glUniform2fv(arg.ID, 1, buffer); break;
                case 3: GL20.gl.glUniform3fv(arg.ID, 1, buffer); break;
                case 4: GL20.gl.glUniform4fv(arg.ID, 1, buffer); break;
                case 16: GL20.gl.glUniformMatrix4fv(arg.ID, 1, false, buffer); break;
            }
        }
    }

    /**
     * Sends the matrix whatever the stored size, without the size check the scalar and vector
     * setters make.
     */
    public void setUniform(final int argumentID, final Matrix4 mat)
    {
        ArgumentData arg = _argumentArray[argumentID];
        if (arg != null)
        {
            FloatBuffer buffer = mat._mBuffer;
            // Rewinds the matrix's own buffer so the upload always starts at element 0, whatever
            // earlier reads left its position at.
            buffer.position(0);
            GL20.gl.glUniformMatrix4fv(arg.ID, 1, false, buffer);
        }
    }

    public void setUniform(final int argumentID, final Vector3 value)
    {
        ArgumentData arg = _argumentArray[argumentID];
        if (arg != null)
        {
            // Passing a Vector3 to a 4-component uniform such as ARG_UNIFORM_COLOR0 throws here
            // rather than uploading a wrong type; an absent uniform skips the check.
            if (3 != arg.size) throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            GL20.gl.glUniform3f(arg.ID, value.x, value.y, value.z);
        }
    }

    public void setUniform(final int argumentID, final float x, final float y)
    {
        ArgumentData arg = _argumentArray[argumentID];
        if (arg != null)
        {
            // Only 2-component ids such as ARG_UNIFORM_VEC2_SIZE pass this check.
            if (2 != arg.size) throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            GL20.gl.glUniform2f(arg.ID, x, y);
        }
    }

    public void setUniform(final int argumentID, final float x, final float y, final float z)
    {
        ArgumentData arg = _argumentArray[argumentID];
        if (arg != null)
        {
            if (3 != arg.size) throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            GL20.gl.glUniform3f(arg.ID, x, y, z);
        }
    }

    public void setUniform(final int argumentID, final float x, final float y, final float z, final float a)
    {
        ArgumentData arg = _argumentArray[argumentID];
        if (arg != null)
        {
            // Colors, the light source and bone arrays are the 4-component uniforms that pass
            // here.
            if (4 != arg.size) throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            GL20.gl.glUniform4f(arg.ID, x, y, z, a);
        }
    }

    public void setUniform(final int argumentID, final Vector4 value)
    {
        ArgumentData arg = _argumentArray[argumentID];
        if (arg != null)
        {
            if (4 != arg.size) throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            GL20.gl.glUniform4f(arg.ID, value.x, value.y, value.z, value.a);
        }
    }

    public void setUniform(final int argumentID, final float value)
    {
        ArgumentData arg = _argumentArray[argumentID];
        if (arg != null)
        {
            // Scalar ids are the ARG_UNIFORM_FLOAT_ ones; this setter has no other check.
            if (1 != arg.size) throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            GL20.gl.glUniform1f(arg.ID, value);
        }
    }

    /**
     * Makes textureUnit the active unit and points the sampler at it; the caller binds the texture
     * afterwards, and that bind lands on this unit.
     */
    public void setSample(final int samplerID, final int textureUnit)
    {
        ArgumentData arg = _argumentArray[samplerID];
        if (arg != null)
        {
            // The active unit changes only when the sampler exists, so a missing sampler leaves
            // the previous unit active.
            GL20.gl.glActiveTexture(_textureUnits[textureUnit]);
            GL20.gl.glUniform1i(arg.ID, textureUnit);
        }
    }

    /**
     * Disables every attribute array this program enabled, then returns the active unit to 0,
     * undoing the unit changes setSample makes.
     */
    public void unbind()
    {
        for (int attribIndex = 0; attribIndex < NUM_ATTRIBUTES; ++attribIndex)
        {
            ArgumentData arg = _argumentArray[attribIndex];
            if (arg == null) continue;
            GL20.gl.glDisableVertexAttribArray(arg.ID);
        }
        GL20.gl.glActiveTexture(_textureUnits[0]);
    }

    /**
     * Detaches both shaders but does not delete them, so the shader ids stay valid for other
     * programs.
     */
    public void unload()
    {
        GL20.gl.glDetachShader(_programID, _vsID);
        GL20.gl.glDetachShader(_programID, _psID);
        GL20.gl.glDeleteProgram(_programID);
        // getID returns -2 after this, instead of the linked id.
        _programID = -2;
    }

    /**
     * Each call stores a location or null for one id; ids never registered here stay null, and
     * every setter ignores them.
     */
    private void fillArgumentArray()
    {
        createArgData(ARG_ATTRIB_POSITION, "a_position");
        createArgData(ARG_ATTRIB_VEC2_POSITION, "a_vec2_position");
        createArgData(ARG_ATTRIB_FLOAT_POSITION, "a_float_position");
        createArgData(ARG_ATTRIB_TEXCOORD0, "a_texcoord_0");
        createArgData(ARG_ATTRIB_TEXCOORD1, "a_texcoord_1");
        createArgData(ARG_ATTRIB_NORMAL, "a_normal");
        createArgData(ARG_ATTRIB_COLOR0, "a_color_0");
        createArgData(ARG_ATTRIB_TANGENT, "a_tangent");
        createArgData(ARG_ATTRIB_FLOAT_SIZE, "a_float_size");
        createArgData(ARG_ATTRIB_SKININDEX, "a_skinindex");
        createArgData(ARG_ATTRIB_SKINWEIGHT, "a_skinweight");
        createArgData(ARG_ATTRIB_POSITION_BLEND, "a_position_blend");
        createArgData(ARG_ATTRIB_NORMAL_BLEND, "a_normal_blend");
        createArgData(ARG_ATTRIB_TANGENT_BLEND, "a_tangent_blend");
        createArgData(ARG_ATTRIB_INSTANCE_INDEX, "a_index");

        createArgData(ARG_SAMPLE_DIFFUSE, "s_diffuse");
        createArgData(ARG_SAMPLE_NORMALS, "s_normals");
        createArgData(ARG_SAMPLE_FLUID, "s_fluid");
        createArgData(ARG_SAMPLE_INTENSITY, "s_intensity");
        createArgData(ARG_SAMPLE_REFLECT, "s_reflect");
        createArgData(ARG_SAMPLE_DETAIL, "s_detail");
        createArgData(ARG_SAMPLE_EX1, "s_ex1");
        createArgData(ARG_SAMPLE_EX2, "s_ex2");
        
        createArgData(ARG_UNIFORM_MATRIX_MODEL, "u_mtx_model");
        createArgData(ARG_UNIFORM_MATRIX_VIEW, "u_mtx_view");
        createArgData(ARG_UNIFORM_MATRIX_MODELVIEW, "u_mtx_modelview");
        createArgData(ARG_UNIFORM_MATRIX_PROJECTION, "u_mtx_proj");
        createArgData(ARG_UNIFORM_MATRIX_MODELVIEWPROJ, "u_mtx_modelviewproj");
        createArgData(ARG_UNIFORM_MATRIX_MODEL_INVERSE, "u_mtx_model_inverse");
        createArgData(ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, "u_mtx_modelview_inverse");
        createArgData(ARG_UNIFORM_MATRIX_MISC, "u_mtx_misc");
        createArgData(ARG_UNIFORM_FLOAT_BLENDAMOUNT, "u_float_blendamount");
        createArgData(ARG_UNIFORM_VEC3_TRANSLATION, "u_vec3_translation");
        createArgData(ARG_UNIFORM_VEC3_OFFSET, "u_vec3_offset");
        createArgData(ARG_UNIFORM_VEC3_SCALE, "u_vec3_scale");
        createArgData(ARG_UNIFORM_FLOAT_ANGLE, "u_float_angle");
        createArgData(ARG_UNIFORM_FLOAT_SIZE, "u_float_size");
        createArgData(ARG_UNIFORM_FLOAT_SPEED, "u_float_speed");
        createArgData(ARG_UNIFORM_FLOAT_TIMEOFFSET, "u_float_timeoffset");
        createArgData(ARG_UNIFORM_FLOAT_GLOSS, "u_float_gloss");
        createArgData(ARG_UNIFORM_FLOAT_DECAY, "u_float_decay");
        createArgData(ARG_UNIFORM_GRAVITY, "u_gravity");
        createArgData(ARG_UNIFORM_COLOR0, "u_color_0");
        createArgData(ARG_UNIFORM_COLOR1, "u_color_1");
        createArgData(ARG_UNIFORM_COLOR2, "u_color_2");
        createArgData(ARG_UNIFORM_COLOR3, "u_color_3");
        createArgData(ARG_UNIFORM_VEC3_TEXELSIZE, "u_vec3_texelsize");
        createArgData(ARG_UNIFORM_VEC3_WIND, "u_vec3_wind");
        createArgData(ARG_UNIFORM_VEC3_DIRECTION, "u_vec3_direction");
        createArgData(ARG_UNIFORM_VEC2_SIZE, "u_vec2_size");
        createArgData(ARG_UNIFORM_VEC4ARRAY_BONEQUAT, "u_vec4a_bonequat");
        createArgData(ARG_UNIFORM_VEC4ARRAY_BONEPOS, "u_vec4a_bonepos");
        createArgData(ARG_UNIFORM_VEC4_LIGHTSOURCE, "u_vec4_lightsource");
        
        createArgData(ARG_UNIFORM_MATRIX_CAMERA_TEXTURE, "u_mtx_camera_texture");
        createArgData(ARG_SAMPLE_CAMERA, "s_camera");

    }

    /**
     * The name is misleading: it also sizes uniforms. Anything not listed defaults to 3, which
     * covers positions, normals, vec3 uniforms, gravity and samplers.
     */
    private int getAttributeSize(final int attributeID)
    {
        // The 3-component default means ARG_UNIFORM_GRAVITY and every ARG_UNIFORM_VEC3_ id need no
        // case.
        int size = 3;
        switch (attributeID)
        {
            case ARG_ATTRIB_COLOR0:
            case ARG_ATTRIB_TANGENT_BLEND:
            case ARG_ATTRIB_SKININDEX:
            case ARG_ATTRIB_SKINWEIGHT:
            case ARG_ATTRIB_TANGENT:
            case ARG_UNIFORM_COLOR0:
            case ARG_UNIFORM_COLOR1:
            case ARG_UNIFORM_COLOR2:
            case ARG_UNIFORM_COLOR3:
            case ARG_UNIFORM_VEC4ARRAY_BONEQUAT:
            case ARG_UNIFORM_VEC4ARRAY_BONEPOS:
            case ARG_UNIFORM_VEC4_LIGHTSOURCE:
                size = 4;
                break;
            case ARG_ATTRIB_TEXCOORD0:
            case ARG_ATTRIB_TEXCOORD1:
            case ARG_ATTRIB_VEC2_POSITION:
            case ARG_UNIFORM_VEC2_SIZE:
                size = 2;
                break;
            case ARG_UNIFORM_FLOAT_BLENDAMOUNT:
            case ARG_UNIFORM_FLOAT_ANGLE:
            case ARG_UNIFORM_FLOAT_DECAY:
            case ARG_UNIFORM_FLOAT_SIZE:
            case ARG_UNIFORM_FLOAT_SPEED:
            case ARG_UNIFORM_FLOAT_TIMEOFFSET:
            case ARG_UNIFORM_FLOAT_GLOSS:
            case ARG_ATTRIB_INSTANCE_INDEX:
            case ARG_ATTRIB_FLOAT_POSITION:
            case ARG_ATTRIB_FLOAT_SIZE:
                size = 1;
                break;
            case ARG_UNIFORM_MATRIX_MODEL:
            case ARG_UNIFORM_MATRIX_VIEW:
            case ARG_UNIFORM_MATRIX_MODELVIEW:
            case ARG_UNIFORM_MATRIX_PROJECTION:
            case ARG_UNIFORM_MATRIX_MODELVIEWPROJ:
            case ARG_UNIFORM_MATRIX_MODEL_INVERSE:
            case ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE:
            case ARG_UNIFORM_MATRIX_MISC:
            case ARG_UNIFORM_MATRIX_CAMERA_TEXTURE:
                size = 16;
                break;
        }
        return size;
    }

    private void createArgData(final int argID, final String varName)
    {
        final int loc;
        // Attribute and uniform locations are separate GL namespaces, so the id range decides
        // which query applies.
        if (argID < NUM_ATTRIBUTES) {
            loc = GL20.gl.glGetAttribLocation(_programID, varName);
        } else {
            loc = GL20.gl.glGetUniformLocation(_programID, varName);
        }
        // GL gives -1 both for names missing from the source and for variables the linker dropped
        // as unused.
        if (loc == -1)
        {
            _argumentArray[argID] = null;
        }
        else
        {
            // Size is fixed per id, not read from the shader, so a shader declaring a different
            // type than the table expects gets mismatched uploads.
            int size = getAttributeSize(argID);
            _argumentArray[argID] = new ArgumentData(varName, loc, size);
        }
    }

    private int linkProgram(final int vsID, final int psID)
    {
        final int id = GL20.gl.glCreateProgram();
        // glCreateProgram returns 0 on failure.
        if (id == 0) throw new RuntimeException("Creating program didn't work");
        GL20.gl.glAttachShader(id, vsID);
        GL20.gl.glAttachShader(id, psID);
        GL20.gl.glLinkProgram(id);
        // GL query calls from Java need a direct buffer in native byte order; four bytes hold the
        // single int result.
        final ByteBuffer resultBufferBytes = ByteBuffer.allocateDirect(4);
        resultBufferBytes.order(ByteOrder.nativeOrder());
        final IntBuffer resultBuffer = resultBufferBytes.asIntBuffer();
        GL20.gl.glGetProgramiv(id, GLES20.GL_LINK_STATUS, resultBuffer);
        // A link status of 0 means failure; the same buffer is then reused for the log length
        // query.
        if (resultBuffer.get(0) == 0)
        {
            GL20.gl.glGetProgramiv(id, GLES20.GL_INFO_LOG_LENGTH, resultBuffer);
            // The log length counts the terminating null, so 1 or less means there is no text to
            // print.
            if (resultBuffer.get(0) > 1)
            {
                SysLog.writeD("ERROR: Couldn't link program: " + GL20.gl.glGetProgramInfoLog(id));
            }
            // A failed link throws whether or not a log was printed, so no ShaderProgram is ever
            // built around an unlinked program; the program is deleted first, which detaches its
            // shaders.
            GL20.gl.glDeleteProgram(id);
            throw new RuntimeException("Creating program didn't work");
        }
        return id;
    }

    /**
     * Inner per-argument record of the GL location and component count; neither changes after
     * construction.
     */
    private class ArgumentData
    {
        public final int ID;
        public final int size;

        public ArgumentData(final String name, final int id, final int size)
        {
            ID = id;
            this.size = size;
        }
    }
}
