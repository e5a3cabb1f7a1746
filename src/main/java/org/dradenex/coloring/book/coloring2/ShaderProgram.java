/*
 * Compiles and links the renderer's two GL programs from asset source, then sets their uniforms
 * for each draw. Both programs are built in the constructor, so it must run on a thread with a
 * current GL context. A failed asset read, compile or link throws a RuntimeException that carries
 * the cause or the info log. A caller sets the matrix with setMvp, then calls bindTexture or
 * bindTextures, which switch the program, upload the matrix and bind the texture units, before
 * drawing through the fixed attribute slots.
 */
package org.dradenex.coloring.book.coloring2;

import android.content.Context;

import org.dradenex.coloring.book.util.DisplayUtils;

import static android.opengl.GLES20.*;

/**
 * The two passes of ColoringRenderer, from assets/shaders: the image pass draws a texture as it is,
 * the color map pass looks each region id up in the 128x128 color map. Both share the vertex
 * shader and its attribute slots, and take the matrix last given to setMvp when bound.
 */
class ShaderProgram {
    /**
     * Fixed slots, bound before linking in both programs, so one vertex layout feeds either pass.
     */
    private static final int POSITION = 0;
    private static final int TEX_COORD = 1;

    private final int imageProgram;
    private final int mapProgram;
    /**
     * setMvp keeps the caller's array, not a copy, so changes made to it after the call are
     * uploaded at the next bind.
     */
    private float[] mvp = new float[16];

    public ShaderProgram(Context context) {
        String vertex = read(context, "quad.vert");
        imageProgram = link(vertex, read(context, "image.frag"));
        mapProgram = link(vertex, read(context, "colormap.frag"));
    }

    private static String read(Context context, String name) {
        try {
            return DisplayUtils.readString(context.getAssets().open("shaders/" + name));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        // A status of 0 means the compile failed; the shader's info log becomes the exception
        // message.
        if (status[0] == 0) {
            throw new RuntimeException(glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static int link(String vertex, String fragment) {
        int program = glCreateProgram();
        glAttachShader(program, compile(GL_VERTEX_SHADER, vertex));
        glAttachShader(program, compile(GL_FRAGMENT_SHADER, fragment));
        // Attribute bindings take effect only at link time, so these calls must come before
        // glLinkProgram.
        glBindAttribLocation(program, POSITION, "a_Position");
        glBindAttribLocation(program, TEX_COORD, "a_TexCoordinate");
        glLinkProgram(program);
        int[] status = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException(glGetProgramInfoLog(program));
        }
        return program;
    }

    public void setMvp(float[] mvp) {
        this.mvp = mvp;
    }

    private void use(int program) {
        glUseProgram(program);
        // The uniform location is looked up by name on every bind, not cached.
        glUniformMatrix4fv(glGetUniformLocation(program, "u_MVPMatrix"), 1, false, mvp, 0);
    }

    private static void bind(int program, int unit, String name, Texture texture) {
        // Units count from GL_TEXTURE0, so unit 1 selects GL_TEXTURE1; the sampler uniform is then
        // set to the same index.
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D, texture.id);
        glUniform1i(glGetUniformLocation(program, name), unit);
    }

    public void bindTexture(Texture texture) {
        use(imageProgram);
        bind(imageProgram, 0, "u_Texture", texture);
    }

    public void bindTextures(Texture regions, Texture colorMap) {
        use(mapProgram);
        bind(mapProgram, 0, "u_Texture", regions);
        // The region texture sits on unit 0 and the colour map on unit 1, so the fragment shader
        // can sample both in one pass.
        bind(mapProgram, 1, "u_ColorMap", colorMap);
    }

    public int getPositionAttrib() {
        return POSITION;
    }

    public int getTexCoordAttrib() {
        return TEX_COORD;
    }
}
