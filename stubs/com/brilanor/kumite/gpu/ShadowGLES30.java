/*
 * Stand-in for the GPU, which the tests and the example do not have: a Robolectric shadow of
 * android.opengl.GLES30 that blits, reads and maps the in-memory framebuffers and pixel pack
 * buffers that ShadowGLES20 keeps.
 */
package com.brilanor.kumite.gpu;

import android.opengl.GLES30;

import com.brilanor.kumite.gpu.ShadowGLES20.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES30.class)
public class ShadowGLES30 {

    /**
     * Copies the nearest source pixel into each pixel of the destination rectangle, scaling, and
     * flipping along an axis where one rectangle runs backwards.
     */
    @Implementation
    protected static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {
        Image source = ShadowGLES20.framebuffer(GLES30.GL_READ_FRAMEBUFFER);
        Image target = ShadowGLES20.framebuffer(GLES30.GL_DRAW_FRAMEBUFFER);
        for (int y = Math.min(dstY0, dstY1); y < Math.max(dstY0, dstY1); y++) {
            int sourceY = nearest(y, dstY0, dstY1, srcY0, srcY1);
            for (int x = Math.min(dstX0, dstX1); x < Math.max(dstX0, dstX1); x++) {
                int sourceX = nearest(x, dstX0, dstX1, srcX0, srcX1);
                System.arraycopy(source.rgb, (sourceY * source.width + sourceX) * 3, target.rgb, (y * target.width + x) * 3, 3);
            }
        }
    }

    /** The source coordinate under the centre of destination pixel d. */
    private static int nearest(int d, int d0, int d1, int s0, int s1) {
        return (int) Math.floor(s0 + (d + 0.5 - d0) * (s1 - s0) / (d1 - d0));
    }

    /** Writes the read framebuffer's rows, bottom first, into the bound pack buffer at the offset. */
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, int offset) {
        // Format and type are ignored and three RGB bytes a pixel are always written; real GL
        // converts to the requested format, four bytes for GL_RGBA.
        Image source = ShadowGLES20.framebuffer(GLES30.GL_READ_FRAMEBUFFER);
        byte[] pack = ShadowGLES20.buffers.get(ShadowGLES20.bound(GLES30.GL_PIXEL_PACK_BUFFER));
        for (int row = 0; row < height; row++) {
            System.arraycopy(source.rgb, ((y + row) * source.width + x) * 3, pack, offset + row * width * 3, width * 3);
        }
    }

    /** The last mapped range. As on a GPU, it shows the buffer's bytes only until the unmap. */
    private static ByteBuffer mapping;

    @Implementation
    protected static Buffer glMapBufferRange(int target, int offset, int length, int access) {
        mapping = ByteBuffer.allocate(length).put(ShadowGLES20.buffers.get(ShadowGLES20.bound(target)), offset, length);
        mapping.position(0);
        return mapping;
    }

    @Implementation
    protected static boolean glUnmapBuffer(int target) {
        Arrays.fill(mapping.array(), (byte) 0);
        return true;
    }
}
