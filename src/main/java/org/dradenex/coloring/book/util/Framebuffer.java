package org.dradenex.coloring.book.util;

import android.opengl.GLES20;

/**
 * Offscreen render target: a framebuffer with one RGBA colour texture of the given size.
 */
public class Framebuffer extends GLES20 {
    private final int width;
    private final int height;
    private int framebufferId;
    private int textureId;

    public Framebuffer(int width, int height) {
        this.width = width;
        this.height = height;
        int[] ids = new int[1];
        glGenTextures(1, ids, 0);
        textureId = ids[0];
        // The texture stays bound, so callers may set further parameters on it.
        glBindTexture(GL_TEXTURE_2D, textureId);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureId, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * Makes this the render target over its whole size, cleared to white when asked.
     */
    public void bind(boolean clear) {
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);
        glViewport(0, 0, width, height);
        if (clear) {
            glClearColor(1, 1, 1, 1);
            glClear(GL_COLOR_BUFFER_BIT);
        }
    }

    public int getTextureId() {
        return textureId;
    }

    public int getFramebufferId() {
        return framebufferId;
    }

    /**
     * Hands the texture over to the caller: release() no longer deletes it.
     */
    public int detachTexture() {
        int id = textureId;
        textureId = 0;
        return id;
    }

    public void release() {
        if (textureId != 0) {
            glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
        if (framebufferId != 0) {
            glDeleteFramebuffers(1, new int[] {framebufferId}, 0);
            framebufferId = 0;
        }
    }
}
