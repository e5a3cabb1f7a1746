/*
 * Draws one square spanning clip space from -1 to 1 as two triangles, reading vertices and indices
 * from client-side direct buffers through attribute 0, then blocks until the GPU is done.
 */
package org.dradenex.coloring.book.util;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class FullScreenQuad extends GLES20 {
    short[] indices = new short[]{0, 1, 2, 2, 3, 0};

    /**
     * Field initialisers run in textual order, so indices must stay declared above this line or
     * the buffer would be built from null.
     */
    ShortBuffer indexBuffer = createShortBuffer(indices);

    float vertices[] = new float[]{
            1f, -1f, 0f, 0f,
            1f, 1f, 0f, 0f,
            -1f, 1f, 0f, 0f,
            -1f, -1f, 0f, 0f
    };

    FloatBuffer vertexBuffer = createFloatBuffer(vertices);

    FloatBuffer createFloatBuffer(float[] data) {
        // Direct native-order storage lets GL read the data in place; at 4 bytes per float, 16
        // floats take 64 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(data);
        ((Buffer) floatBuffer).flip();
        return floatBuffer;
    }

    ShortBuffer createShortBuffer(short[] data) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length * 2);
        buffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = buffer.asShortBuffer();
        shortBuffer.put(data);
        ((Buffer) shortBuffer).flip();
        return shortBuffer;
    }

    public void draw() {
        glEnableVertexAttribArray(0);
        // A stride of 16 bytes is four floats, so each step moves one whole vertex.
        glVertexAttribPointer(0, 4, GL_FLOAT, false, 4 * 4, vertexBuffer);
        glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, indexBuffer);
        glDisableVertexAttribArray(0);

        glVertexAttribPointer(0, 4, GL_FLOAT, false, 0, 0);
        glFlush();
        glFinish();
    }
}
