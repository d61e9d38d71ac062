/*
 * Links a vertex and a fragment shader into a GL program and records, for each of 48 fixed
 * argument IDs, where that input lives in the program and how many float components it has. The
 * constructor links first, then looks up every known variable name; any name the program lacks is
 * stored as null. Each setter then turns an argument ID into a GL location and does nothing when
 * the slot is null, so one caller can feed every kind of shader the same way. unbind and unload
 * undo the vertex-array, texture-unit and program state that the setters and linking create.
 */
package valrarix._engine30;

import android.opengl.GLES20;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Argument IDs are plain indexes into _argumentArray, so every public setter expects one of the
 * ARG_ constants below, not a raw GL location.
 */
public class ShaderProgram {
    /**
     * ARG_ATTRIB_NONE is the only constant outside 0..47 and is not a valid index into the
     * argument table. IDs 0..12 are vertex attributes, 13..20 samplers and 21..47 uniforms;
     * ARG_UNIFORM_FLOAT_DECAY holds 34, so the values 0..47 are each used exactly once even though
     * the declarations are out of order.
     */
    public static final int ARG_ATTRIB_NONE                 = -1;
    public static final int ARG_ATTRIB_POSITION             = 0;
    public static final int ARG_ATTRIB_NORMAL               = 1;
    public static final int ARG_ATTRIB_COLOR0               = 2;
    public static final int ARG_ATTRIB_TANGENT              = 3;
    public static final int ARG_ATTRIB_TEXCOORD0            = 4;
    public static final int ARG_ATTRIB_TEXCOORD1            = 5;
    public static final int ARG_ATTRIB_POSITION_BLEND       = 6;
    public static final int ARG_ATTRIB_NORMAL_BLEND         = 7;
    public static final int ARG_ATTRIB_TANGENT_BLEND        = 8;
    public static final int ARG_ATTRIB_INSTANCE_INDEX       = 9;
    public static final int ARG_ATTRIB_VEC2_POSITION        = 10;
    public static final int ARG_ATTRIB_FLOAT_POSITION       = 11;
    public static final int ARG_ATTRIB_FLOAT_SIZE           = 12;
    public static final int ARG_SAMPLE_DIFFUSE              = 13;
    public static final int ARG_SAMPLE_NORMALS              = 14;
    public static final int ARG_SAMPLE_FLUID                = 15;
    public static final int ARG_SAMPLE_INTENSITY            = 16;
    public static final int ARG_SAMPLE_REFLECT              = 17;
    public static final int ARG_SAMPLE_DETAIL               = 18;
    public static final int ARG_SAMPLE_EX1                  = 19;
    public static final int ARG_SAMPLE_EX2                  = 20;
    public static final int ARG_UNIFORM_MATRIX_MODEL        = 21;
    public static final int ARG_UNIFORM_MATRIX_VIEW         = 22;
    public static final int ARG_UNIFORM_MATRIX_MODELVIEW    = 23;
    public static final int ARG_UNIFORM_MATRIX_PROJECTION   = 24;
    public static final int ARG_UNIFORM_MATRIX_MODELVIEWPROJ = 25;
    public static final int ARG_UNIFORM_MATRIX_MODEL_INVERSE = 26;
    public static final int ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE = 27;
    public static final int ARG_UNIFORM_MATRIX_MISC         = 28;
    public static final int ARG_UNIFORM_FLOAT_BLENDAMOUNT   = 29;
    public static final int ARG_UNIFORM_VEC3_TRANSLATION    = 30;
    public static final int ARG_UNIFORM_VEC3_OFFSET         = 31;
    public static final int ARG_UNIFORM_VEC3_SCALE          = 32;
    public static final int ARG_UNIFORM_FLOAT_ANGLE         = 33;
    public static final int ARG_UNIFORM_FLOAT_SIZE          = 35;
    public static final int ARG_UNIFORM_FLOAT_SPEED         = 36;
    public static final int ARG_UNIFORM_FLOAT_TIMEOFFSET    = 37;
    public static final int ARG_UNIFORM_FLOAT_GLOSS         = 38;
    public static final int ARG_UNIFORM_FLOAT_DECAY         = 34;
    public static final int ARG_UNIFORM_GRAVITY             = 39;
    public static final int ARG_UNIFORM_COLOR0              = 40;
    public static final int ARG_UNIFORM_COLOR1              = 41;
    public static final int ARG_UNIFORM_COLOR2              = 42;
    public static final int ARG_UNIFORM_COLOR3              = 43;
    public static final int ARG_UNIFORM_VEC3_TEXELSIZE      = 44;
    public static final int ARG_UNIFORM_VEC3_WIND           = 45;
    public static final int ARG_UNIFORM_VEC3_DIRECTION      = 46;
    public static final int ARG_UNIFORM_VEC2_SIZE = 47;
    
    /**
     * Boundary between attributes and uniforms: createArgData queries attribute locations for IDs
     * below 13 and uniform locations for the rest, and unbind disables only slots 0..12. Adding an
     * attribute ID at 13 or above would break both.
     */
    private static final int NUM_ATTRIBUTES = 13;
    /**
     * Table size; it must be one more than the largest ARG_ constant (47), or createArgData would
     * index past the end.
     */
    private static final int _NUM_ARGUMENTS = 48;
    
    /**
     * Maps a unit index 0..9 to its GL_TEXTUREn enum. setSample and unbind index into it, so any
     * texture unit outside 0..9 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] _textureUnits = new int[] {
        GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2, GLES20.GL_TEXTURE3,
        GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7,
        GLES20.GL_TEXTURE8, GLES20.GL_TEXTURE9
    };

    /**
     * Slot i holds the location and component count of argument ID i, or null when the linked
     * program has no active variable of that name. The table is filled once in the constructor and
     * never changed afterwards.
     */
    private final ArgumentData[] _argumentArray = new ArgumentData[_NUM_ARGUMENTS];
    /**
     * 16-float buffer reused by every matrix upload on the pre-Gingerbread path; each call
     * overwrites it, so it holds no value between calls.
     */
    private final FloatBuffer _scratchBuffer = Utility.newFloatBuffer(16);

    /**
     * GL program name, or -2 after unload. Setters do not check it, so they keep using the stale
     * locations after unload.
     */
    private int _programID = -1;
    private final int _vsID;
    private final int _psID;



    /**
     * linkProgram must run and its result be stored before fillArgumentArray, because location
     * queries only return valid locations for the linked program held in _programID. A link
     * failure throws here, so the object never exists without a linked program.
     */
    public ShaderProgram(int vsID, int psID) {
        _programID = linkProgram(vsID, psID);
        _vsID = vsID;
        _psID = psID;
        fillArgumentArray();
    }

    public static void ShaderLog(String message) {
        SysLog.writeV(message);
    }

    public int getID() {
        return _programID;
    }

    /**
     * True only when the linked program exposes the variable mapped to this ID; callers can use it
     * to skip preparing data the shader would ignore.
     */
    public boolean hasArgument(int argName) {
        return _argumentArray[argName] != null;
    }

    /**
     * Returns the raw GL location, using -1 for a missing argument, which matches the value the GL
     * location queries give for unknown names.
     */
    public int getArgumentID(int argName) {
        ArgumentData arg = _argumentArray[argName];
        return (arg == null) ? -1 : arg.ID;
    }

    /**
     * Uses client-side float data with stride 0, so the values must be tightly packed with
     * arg.size floats per vertex, starting at the buffer's current position. The array is enabled
     * here and stays enabled until unbind.
     */
    public void setAttribute(int attributeID, FloatBuffer buffer) {
        ArgumentData arg = _argumentArray[attributeID];
        if(arg != null) {
            GL20.gl.glVertexAttribPointer(arg.ID, arg.size, GLES20.GL_FLOAT, false, 0, buffer);
            GL20.gl.glEnableVertexAttribArray(arg.ID);
        }
    }

    public void setAttribute(int attributeID, int vboID) {
        setAttribute(attributeID, vboID, GLES20.GL_FLOAT, false, 0, 0);
    }

    public void setAttribute(int attributeID, int vboID, int type, boolean normalize) {
        setAttribute(attributeID, vboID, type, normalize, 0, 0);
    }

    /**
     * Binds vboID to GL_ARRAY_BUFFER first, because with a buffer bound the offset argument is
     * read as a byte offset into that buffer. The buffer stays bound after the call. The component
     * count always comes from getAttributeSize; the caller picks only the element type,
     * normalization, stride and offset.
     */
    public void setAttribute(int attributeID, int vboID, int type, boolean normalize, int stride, int offset) {
        ArgumentData arg = _argumentArray[attributeID];
        if(arg != null) {
            GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID);
            GL20.gl.glVertexAttribPointer(arg.ID, arg.size, type, normalize, stride, offset);
            GL20.gl.glEnableVertexAttribArray(arg.ID);
        }
    }

    /**
     * Uploads count elements of arg.size floats each, chosen by the declared size. For example, a
     * size-4 color with count 3 reads 12 floats. Sizes other than 1, 2, 3, 4 and 16 are skipped
     * silently, and no size check throws here, unlike the scalar setters. GL applies glUniform*
     * calls to the program currently in use, so the caller must have made getID() current.
     */
    public void setUniformArray(int argumentID, FloatBuffer buffer, int count) {
        ArgumentData arg = _argumentArray[argumentID];
        if(arg != null) {
            switch(arg.size) {
            case 1:  GL20.gl.glUniform1fv(arg.ID, count, buffer); break;
            case 2:  GL20.gl.glUniform2fv(arg.ID, count, buffer); break;
            case 3:  GL20.gl.glUniform3fv(arg.ID, count, buffer); break;
            case 4:  GL20.gl.glUniform4fv(arg.ID, count, buffer); break;
            case 16: GL20.gl.glUniformMatrix4fv(arg.ID, count, false, buffer); break;
            default: break;
            }
        }
    }

    /**
     * Same dispatch as setUniformArray with a count of one, reading from the buffer's current
     * position.
     */
    public void setUniform(int argumentID, FloatBuffer buffer) {
        ArgumentData arg = _argumentArray[argumentID];
        if(arg != null) {
            switch(arg.size) {
            case 1:  GL20.gl.glUniform1fv(arg.ID, 1, buffer); break;
            case 2:  GL20.gl.glUniform2fv(arg.ID, 1, buffer); break;
            case 3:  GL20.gl.glUniform3fv(arg.ID, 1, buffer); break;
            case 4:  GL20.gl.glUniform4fv(arg.ID, 1, buffer); break;
            case 16: GL20.gl.glUniformMatrix4fv(arg.ID, 1, false, buffer); break;
            default: break;
            }
        }
    }

    /**
     * Reads 16 floats from the matrix, as its _m array or its _mBuffer; the other setters would
     * not accept a Matrix4.
     */
    public void setUniform(int argumentID, Matrix4 mat) {
        ArgumentData arg = _argumentArray[argumentID];
        if(arg != null) {
            // Before Gingerbread the matrix array is copied into the shared scratch buffer and
            // that buffer is uploaded. Rewinding to 0 is needed because GL reads from the buffer's
            // current position.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                Utility.putArrayToBuffer(mat._m, 0, _scratchBuffer, 16);
                ((Buffer) _scratchBuffer).position(0);
                GL20.gl.glUniformMatrix4fv(arg.ID, 1, false, _scratchBuffer);
            }
            else {
                // On newer systems the matrix's own buffer is uploaded directly. It is rewound
                // first, which also changes the position that other code using that buffer will
                // see.
                FloatBuffer buffer = mat._mBuffer;
                ((Buffer) buffer).position(0);
                GL20.gl.glUniformMatrix4fv(arg.ID, 1, false, buffer);
            }
        }
    }

    /**
     * The size-checked setters below throw when the declared component count differs from the
     * number of values passed. For example, setUniform(ARG_UNIFORM_COLOR0, 1f) throws because that
     * slot has size 4. A missing argument returns before the check, so a mismatch on an absent
     * variable goes unnoticed.
     */
    public void setUniform(int argumentID, Vector3 value) {
        ArgumentData arg = _argumentArray[argumentID];
        if(arg != null) {
            if(3 != arg.size) {
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
            GL20.gl.glUniform3f(arg.ID, value.x, value.y, value.z);
        }
    }

    public void setUniform(int argumentID, float x, float y) {
        ArgumentData arg = _argumentArray[argumentID];
        if(arg != null) {
            if(2 != arg.size) {
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
            GL20.gl.glUniform2f(arg.ID, x, y);
        }
    }

    public void setUniform(int argumentID, float x, float y, float z) {
        ArgumentData arg = _argumentArray[argumentID];
        if(arg != null) {
            if(3 != arg.size) {
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
            GL20.gl.glUniform3f(arg.ID, x, y, z);
        }
    }

    public void setUniform(int argumentID, float x, float y, float z, float a) {
        ArgumentData arg = _argumentArray[argumentID];
        if(arg != null) {
            if(4 != arg.size) {
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
            GL20.gl.glUniform4f(arg.ID, x, y, z, a);
        }
    }

    public void setUniform(int argumentID, Vector4 value) {
        ArgumentData arg = _argumentArray[argumentID];
        if(arg != null) {
            if(4 != arg.size) {
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
            GL20.gl.glUniform4f(arg.ID, value.x, value.y, value.z, value.a);
        }
    }
    
    public void setUniform(int argumentID, float value) {
        ArgumentData arg = _argumentArray[argumentID];
        if(arg != null) {
            if(1 != arg.size) {
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
            GL20.gl.glUniform1f(arg.ID, value);
        }
    }

    /**
     * Points the sampler uniform at unit textureUnit and leaves that unit active. A glBindTexture
     * that follows therefore lands on that unit. textureUnit must be 0..9.
     */
    public void setSample(int samplerID, int textureUnit) {
        ArgumentData arg = _argumentArray[samplerID];
        if(arg != null) {
            GL20.gl.glActiveTexture(_textureUnits[textureUnit]);
            GL20.gl.glUniform1i(arg.ID, textureUnit);
        }
    }

    /**
     * Disables every vertex array this program could have enabled, meaning attribute slots 0..12
     * that were found, whether or not a setter used them, then makes unit 0 active again. It does
     * not unbind the program or the array buffer.
     */
    public void unbind() {
        for(int i=0;i<NUM_ATTRIBUTES;i++) {
            ArgumentData arg = _argumentArray[i];
            if(arg != null) {
                GL20.gl.glDisableVertexAttribArray(arg.ID);
            }
        }
        GL20.gl.glActiveTexture(_textureUnits[0]);
    }

    /**
     * Detaches both shaders and deletes the program but does not delete the shader objects, so the
     * same shader IDs can be linked into another ShaderProgram. The -2 marker tells this state
     * apart from the initial -1.
     */
    public void unload() {
        GL20.gl.glDetachShader(_programID, _vsID);
        GL20.gl.glDetachShader(_programID, _psID);
        GL20.gl.glDeleteProgram(_programID);
        _programID = -2;
    }



    /**
     * Binds each argument ID to the variable name the shader source must use. A shader that spells
     * a name differently simply leaves that slot null, and the matching setters become no-ops.
     */
    private void fillArgumentArray() {
        createArgData(ARG_ATTRIB_POSITION,              "a_position");
        createArgData(ARG_ATTRIB_VEC2_POSITION,         "a_vec2_position");
        createArgData(ARG_ATTRIB_FLOAT_POSITION,        "a_float_position");
        createArgData(ARG_ATTRIB_TEXCOORD0,             "a_texcoord_0");
        createArgData(ARG_ATTRIB_TEXCOORD1,             "a_texcoord_1");
        createArgData(ARG_ATTRIB_NORMAL,                "a_normal");
        createArgData(ARG_ATTRIB_COLOR0,                "a_color_0");
        createArgData(ARG_ATTRIB_TANGENT,               "a_tangent");
        createArgData(ARG_ATTRIB_FLOAT_SIZE,            "a_float_size");
        
        createArgData(ARG_ATTRIB_POSITION_BLEND,        "a_position_blend");
        createArgData(ARG_ATTRIB_NORMAL_BLEND,          "a_normal_blend");
        createArgData(ARG_ATTRIB_TANGENT_BLEND,         "a_tangent_blend");
        
        createArgData(ARG_ATTRIB_INSTANCE_INDEX,        "a_index");
        
        
        createArgData(ARG_SAMPLE_DIFFUSE,               "s_diffuse");
        createArgData(ARG_SAMPLE_NORMALS,               "s_normals");
        createArgData(ARG_SAMPLE_FLUID,                 "s_fluid");
        createArgData(ARG_SAMPLE_INTENSITY,             "s_intensity");
        createArgData(ARG_SAMPLE_REFLECT,               "s_reflect");
        createArgData(ARG_SAMPLE_DETAIL,                "s_detail");
        createArgData(ARG_SAMPLE_EX1,                   "s_ex1");
        createArgData(ARG_SAMPLE_EX2,                   "s_ex2");
        
        createArgData(ARG_UNIFORM_MATRIX_MODEL,         "u_mtx_model");
        createArgData(ARG_UNIFORM_MATRIX_VIEW,          "u_mtx_view");
        createArgData(ARG_UNIFORM_MATRIX_MODELVIEW,     "u_mtx_modelview");
        createArgData(ARG_UNIFORM_MATRIX_PROJECTION,    "u_mtx_proj");
        createArgData(ARG_UNIFORM_MATRIX_MODELVIEWPROJ, "u_mtx_modelviewproj");
        createArgData(ARG_UNIFORM_MATRIX_MODEL_INVERSE, "u_mtx_model_inverse");
        createArgData(ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, "u_mtx_modelview_inverse");
        createArgData(ARG_UNIFORM_MATRIX_MISC,          "u_mtx_misc");
        
        createArgData(ARG_UNIFORM_FLOAT_BLENDAMOUNT,    "u_float_blendamount");
        createArgData(ARG_UNIFORM_VEC3_TRANSLATION,     "u_vec3_translation");
        createArgData(ARG_UNIFORM_VEC3_OFFSET,          "u_vec3_offset");
        createArgData(ARG_UNIFORM_VEC3_SCALE,           "u_vec3_scale");
        
        createArgData(ARG_UNIFORM_FLOAT_ANGLE,          "u_float_angle");
        createArgData(ARG_UNIFORM_FLOAT_SIZE,           "u_float_size");
        createArgData(ARG_UNIFORM_FLOAT_SPEED,          "u_float_speed");
        createArgData(ARG_UNIFORM_FLOAT_TIMEOFFSET,     "u_float_timeoffset");
        createArgData(ARG_UNIFORM_FLOAT_GLOSS,          "u_float_gloss");
        createArgData(ARG_UNIFORM_FLOAT_DECAY,          "u_float_decay");
        
        createArgData(ARG_UNIFORM_GRAVITY,              "u_gravity");
        
        createArgData(ARG_UNIFORM_COLOR0,               "u_color_0");
        createArgData(ARG_UNIFORM_COLOR1,               "u_color_1");
        createArgData(ARG_UNIFORM_COLOR2,               "u_color_2");
        createArgData(ARG_UNIFORM_COLOR3,               "u_color_3");
        
        createArgData(ARG_UNIFORM_VEC3_TEXELSIZE,       "u_vec3_texelsize");
        createArgData(ARG_UNIFORM_VEC3_WIND,            "u_vec3_wind");
        createArgData(ARG_UNIFORM_VEC3_DIRECTION,       "u_vec3_direction");
        
        createArgData(ARG_UNIFORM_VEC2_SIZE,            "u_vec2_size");
    }

    /**
     * Float components per argument, used for glVertexAttribPointer sizes and to choose the
     * uniform call. Positions, normals, tangents, their blend variants, gravity and every vec3
     * uniform fall to the default of 3. Samplers also get 3, but no code path reads the size for a
     * sampler slot.
     */
    private int getAttributeSize(int attributeID) {
        int size = 3;
        switch(attributeID) {
            case ARG_ATTRIB_FLOAT_POSITION:
            case ARG_ATTRIB_FLOAT_SIZE:
            case ARG_UNIFORM_FLOAT_GLOSS:
            case ARG_UNIFORM_FLOAT_DECAY:
            case ARG_UNIFORM_FLOAT_ANGLE:
            case ARG_UNIFORM_FLOAT_SPEED:
            case ARG_UNIFORM_FLOAT_SIZE:
            case ARG_UNIFORM_FLOAT_BLENDAMOUNT:
            case ARG_UNIFORM_FLOAT_TIMEOFFSET:
            case ARG_ATTRIB_INSTANCE_INDEX:
                size = 1;
                break;

            case ARG_ATTRIB_TEXCOORD0:
            case ARG_ATTRIB_TEXCOORD1:
            case ARG_ATTRIB_VEC2_POSITION:
            case ARG_UNIFORM_VEC2_SIZE:
                size = 2;
                break;

            case ARG_ATTRIB_COLOR0:
            case ARG_UNIFORM_COLOR0:
            case ARG_UNIFORM_COLOR1:
            case ARG_UNIFORM_COLOR2:
            case ARG_UNIFORM_COLOR3:
                size = 4;
                break;

            case ARG_UNIFORM_MATRIX_MODEL:
            case ARG_UNIFORM_MATRIX_VIEW:
            case ARG_UNIFORM_MATRIX_MODELVIEW:
            case ARG_UNIFORM_MATRIX_PROJECTION:
            case ARG_UNIFORM_MATRIX_MODELVIEWPROJ:
            case ARG_UNIFORM_MATRIX_MODEL_INVERSE:
            case ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE:
            case ARG_UNIFORM_MATRIX_MISC:
                size = 16;
                break;

            default:
                size = 3;
                break;
        }
        return size;
    }

    /**
     * Example: ARG_ATTRIB_TEXCOORD0 (4) is below 13, so its location comes from
     * glGetAttribLocation. If found at location 2, the slot stores location 2 with size 2.
     * ARG_UNIFORM_COLOR0 (40) goes through glGetUniformLocation instead.
     */
    private void createArgData(int argID, String varName) {
        int loc;
        if(argID < NUM_ATTRIBUTES) {
            loc = GL20.gl.glGetAttribLocation(_programID, varName);
        }
        else {
            loc = GL20.gl.glGetUniformLocation(_programID, varName);
        }

        // -1 means the program has no active variable of that name, which includes a declared but
        // unused variable dropped at link time. The null slot is what makes every setter skip it.
        if(loc == -1) {
            _argumentArray[argID] = null;
        }
        else {
            int size = getAttributeSize(argID);
            _argumentArray[argID] = new ArgumentData(varName, loc, size);
        }
    }

    /**
     * Creates the program, attaches both shaders, links, and returns the name only if the link
     * succeeded; on any failure it throws RuntimeException.
     */
    private int linkProgram(int vsID, int psID) {
        int id = GL20.gl.glCreateProgram();
        // A zero program name means GL could not create a program object; nothing has been
        // attached yet, so there is nothing to clean up.
        if(id == 0) {
            throw new RuntimeException("Creating program didn't work");
        }

        GL20.gl.glAttachShader(id, vsID);
        GL20.gl.glAttachShader(id, psID);
        GL20.gl.glLinkProgram(id);

        // Check the link status
        ByteBuffer resultBufferBytes = ByteBuffer.allocateDirect(4);
        // The int is written by native GL code, so the buffer is direct and in native byte order;
        // a heap or big-endian buffer would not read back the value GL wrote.
        resultBufferBytes.order(ByteOrder.nativeOrder());
        IntBuffer resultBuffer = resultBufferBytes.asIntBuffer();
        GL20.gl.glGetProgramiv(id, GLES20.GL_LINK_STATUS, resultBuffer);

        // A link status of zero means linking failed. The same one-int buffer is then reused to
        // query the log length.
        if(resultBuffer.get(0) == 0) {
            GL20.gl.glGetProgramiv(id, GLES20.GL_INFO_LOG_LENGTH, resultBuffer);
            // The reported log length includes the terminating null character, so a value of 1
            // means an empty log and only lengths above 1 are worth reading and logging.
            if(resultBuffer.get(0) > 1) {
                String linkErr = "ERROR: Couldn't link program: " + GL20.gl.glGetProgramInfoLog(id);
                SysLog.writeD(linkErr);
            }
            // The failed program is deleted before throwing, so no program object is left behind;
            // the shaders themselves are left for the caller.
            GL20.gl.glDeleteProgram(id);
            throw new RuntimeException("Creating program didn't work");
        }

        return id; 
    }



    /**
     * One resolved argument: ID is the GL location, not the ARG_ constant, and size is the float
     * component count from getAttributeSize. The name parameter is not kept.
     */
    private class ArgumentData {
        public final int ID;
        public final int size;

        public ArgumentData(String name, int id, int s) {
            ID = id;
            size = s;
        }
    }
}
