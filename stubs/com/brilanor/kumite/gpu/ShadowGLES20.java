/*
 * Stand-in for the GPU, which the tests and the example do not have: a Robolectric shadow of
 * android.opengl.GLES20 that keeps buffers, textures and framebuffers in memory. Framebuffer 0
 * is the screen, sized by glViewport, that the engine's side draws into with glClear.
 */
package com.brilanor.kumite.gpu;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {

    /** An RGB image, three bytes a pixel, its rows from the bottom up as GL keeps them. */
    static class Image {
        final int width;
        final int height;
        final byte[] rgb;

        Image(int width, int height) {
            this.width = width;
            this.height = height;
            rgb = new byte[width * height * 3];
        }
    }

    static final Map<Integer, byte[]> buffers = new HashMap<>();
    private static final Map<Integer, Image> textures = new HashMap<>();
    private static final Map<Integer, Integer> attachedTextures = new HashMap<>();
    private static final Map<Integer, Integer> bindings = new HashMap<>();
    private static int lastName;
    private static Image screen = new Image(0, 0);
    private static final byte[] clearColor = new byte[3];
    private static boolean scissorTest;
    private static final int[] scissor = new int[4];

    /** The name bound to a target: a buffer, texture or framebuffer, 0 when none is. */
    static int bound(int target) {
        return bindings.getOrDefault(target, 0);
    }

    /** The image behind the framebuffer bound to GL_READ_FRAMEBUFFER or GL_DRAW_FRAMEBUFFER. */
    static Image framebuffer(int target) {
        int name = bound(target);
        return name == 0 ? screen : textures.get(attachedTextures.get(name));
    }

    private static void generate(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = ++lastName;
        }
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] names, int offset) {
        generate(n, names, offset);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] names, int offset) {
        generate(n, names, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] names, int offset) {
        generate(n, names, offset);
    }

    @Implementation
    protected static void glBindBuffer(int target, int name) {
        bindings.put(target, name);
    }

    @Implementation
    protected static void glBindTexture(int target, int name) {
        bindings.put(target, name);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int name) {
        if (target == GLES20.GL_FRAMEBUFFER) {
            bindings.put(GLES30.GL_READ_FRAMEBUFFER, name);
            bindings.put(GLES30.GL_DRAW_FRAMEBUFFER, name);
        } else {
            bindings.put(target, name);
        }
    }

    /**
     * Unlike GLES20, which copies data into the buffer when it is not null, this stub ignores data
     * and usage and always allocates zeroed bytes of the given size.
     */
    @Implementation
    protected static void glBufferData(int target, int size, Buffer data, int usage) {
        buffers.put(bound(target), new byte[size]);
    }

    /**
     * This stub ignores pixels, level and format and gives an all-zero RGB image, whereas GLES20
     * uploads the pixels when they are not null.
     */
    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
        textures.put(bound(target), new Image(width, height));
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        attachedTextures.put(bound(GLES30.GL_DRAW_FRAMEBUFFER), texture);
    }

    /**
     * The body is empty here, whereas GLES20 sets the texture parameter, so filtering and wrapping
     * are never applied.
     */
    @Implementation
    protected static void glTexParameterf(int target, int pname, float param) {
    }

    /**
     * This stub always returns GL_NO_ERROR, whereas GLES20 returns and clears the last recorded
     * error.
     */
    @Implementation
    protected static int glGetError() {
        return GLES20.GL_NO_ERROR;
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        if (screen.width != width || screen.height != height) {
            screen = new Image(width, height);
        }
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        clearColor[0] = (byte) Math.round(red * 255);
        clearColor[1] = (byte) Math.round(green * 255);
        clearColor[2] = (byte) Math.round(blue * 255);
    }

    @Implementation
    protected static void glEnable(int cap) {
        scissorTest |= cap == GLES20.GL_SCISSOR_TEST;
    }

    @Implementation
    protected static void glDisable(int cap) {
        scissorTest &= cap != GLES20.GL_SCISSOR_TEST;
    }

    @Implementation
    protected static void glScissor(int x, int y, int width, int height) {
        scissor[0] = x;
        scissor[1] = y;
        scissor[2] = width;
        scissor[3] = height;
    }

    /** Fills the draw framebuffer with the clear colour, within the scissor box while that test is on. */
    @Implementation
    protected static void glClear(int mask) {
        Image image = framebuffer(GLES30.GL_DRAW_FRAMEBUFFER);
        int x0 = scissorTest ? Math.max(scissor[0], 0) : 0;
        int y0 = scissorTest ? Math.max(scissor[1], 0) : 0;
        int x1 = scissorTest ? Math.min(scissor[0] + scissor[2], image.width) : image.width;
        int y1 = scissorTest ? Math.min(scissor[1] + scissor[3], image.height) : image.height;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                System.arraycopy(clearColor, 0, image.rgb, (y * image.width + x) * 3, 3);
            }
        }
    }
}
