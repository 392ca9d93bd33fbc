/*
 * Captures the GL screen each frame into a scaled, flipped capture framebuffer, reads it back
 * asynchronously through a ring of four pixel-pack buffers, and publishes a copied frame in the
 * static buffer that RTMPThread reads on its own thread. Init must run first, on the thread that
 * owns the GL context, to set the sizes and create the buffers, texture and framebuffer.
 * UpdateBuffers is then called once per rendered frame on that same thread. StartStream,
 * StopStream, PauseStream and ResumeStream manage the single RTMPThread held in rtmp, whose loop
 * sends frames only once updateCount passes 4.
 */
package com.brilanor.kumite;

import android.content.Context;
import android.opengl.GLES30;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Random;

public class BugeyeAndroidProxy {

    private static int screenWidth;
    private static int screenHeight;
    private static int captureWidth;
    private static int captureHeight;
    private static int framerate;
    private static int imageDepth;
    private static String videoPreset;
    private static int bufferSize;

    /**
     * Boxed flag read by Log; it stays null until Init sets it, and unboxing null throws, so Init
     * must run before any Log call.
     */
    public static Boolean logEnabled;

    public static int textures[];
    public static int fbuffers[];
    public static int pbuffers[];
    /**
     * Index into pbuffers of the buffer that receives the next read; it starts at -1 so that the
     * first UpdateBuffers call uses 0.
     */
    public static int currentBufferIndex = -1;
    /**
     * Count of UpdateBuffers calls; above 4, every pack buffer has been filled once, and both the
     * mapping here and the send loop in RTMPThread test for this.
     */
    public static int updateCount = 0;

    private static RTMPThread rtmp;

    public static Context context;
    /**
     * Latest copied frame, replaced on each mapping; volatile so that the stream thread sees the
     * newest reference.
     */
    public static volatile ByteBuffer buffer;

    public static void Init(boolean _logEnabled, Context _context, int screen_w, int screen_h, int capture_w, int capture_h, int _framerate, int _imageDepth, String _videoPreset) {

        logEnabled = _logEnabled;

        context = _context;

        BugeyeAndroidProxy.screenWidth = screen_w;
        BugeyeAndroidProxy.screenHeight = screen_h;
        BugeyeAndroidProxy.captureWidth = capture_w;
        BugeyeAndroidProxy.captureHeight = capture_h;
        framerate = _framerate;
        imageDepth = _imageDepth;
        videoPreset = _videoPreset;

        Log("Initialised with screen resolution: " + screen_w + "x" + screen_h + ", capture resolution: " + capture_w + "x" + capture_h + ", framerate: " + framerate + ", imageDepth: " + imageDepth + ", video preset: " + videoPreset);

        // Bytes per frame for the pack buffers and the copy; for example, 640x360 with imageDepth
        // 3 gives 691200, matching the three bytes per pixel that a GL_RGB read produces.
        bufferSize = captureWidth * captureHeight * imageDepth;
        int bufferCount = 4;

        pbuffers = new int[bufferCount];
        GLES30.glGenBuffers(bufferCount, pbuffers, 0);
        CheckGLError(0);
        for(int i = 0; i < bufferCount; i++) {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbuffers[i]);
            CheckGLError(1);
            // Storage is allocated with no data; GL_STREAM_READ marks it as written by GL and read
            // back by the app.
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, bufferSize, null, GLES30.GL_STREAM_READ);
            CheckGLError(2);
        }

        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        CheckGLError(3);

        textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        CheckGLError(4);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[0]);
        CheckGLError(5);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
        CheckGLError(6);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        CheckGLError(7);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        CheckGLError(8);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        CheckGLError(9);
        // The texture behind the capture framebuffer is sized to the capture resolution, not to
        // the screen.
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGB8, capture_w, capture_h, 0, GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, null);
        CheckGLError(10);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        CheckGLError(11);

        fbuffers = new int[1];
        GLES30.glGenFramebuffers(1, fbuffers, 0);
        CheckGLError(12);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbuffers[0]);
        CheckGLError(13);

        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, textures[0], 0);
        CheckGLError(14);

        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        CheckGLError(15);
    }

    /**
     * Stopping first keeps at most one stream thread alive; the random suffix only varies the
     * thread name, and a recorder that fails to start makes rtmp.start throw
     * IllegalStateException.
     */
    public static void StartStream(String rtmpUrl) {
        StopStream();
        Log("StartStream");
        rtmp = new RTMPThread("rtmp" + new Random().nextInt(), rtmpUrl, captureWidth, captureHeight, framerate, imageDepth, videoPreset);
        rtmp.start();
    }

    public static void StopStream() {
        Log("StopStream");
        if(rtmp != null) {
            rtmp.destroy();
            rtmp = null;
        }
    }

    public static void PauseStream() {
        Log("PauseStream");
        if(rtmp != null) {
            rtmp.pause();
        }
    }

    public static void ResumeStream() {
        Log("ResumeStream");
        if(rtmp != null) {
            rtmp.resume();
        }
    }

    public static void UpdateBuffers() {
        // Advances around the ring of four buffers; oldBufferIndex is the one written on the
        // previous call, so a current index of 0 gives an old index of 3.
        currentBufferIndex++;
        if(currentBufferIndex == 4) {
            currentBufferIndex = 0;
        }

        int oldBufferIndex = currentBufferIndex - 1;
        if(oldBufferIndex == -1) {
            oldBufferIndex = 3;
        }

        long timer = System.currentTimeMillis();
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, 0);
        CheckGLError(16);
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, fbuffers[0]);
        CheckGLError(17);
        // Copies the whole default framebuffer into the capture texture, scaling screen size to
        // capture size with linear filtering; the destination y runs from captureHeight down to 0,
        // so the image is flipped vertically.
        GLES30.glBlitFramebuffer(0, 0, screenWidth, screenHeight, 0, captureHeight, captureWidth, 0, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
        CheckGLError(18);
        // glReadPixels reads from the read framebuffer, so the capture framebuffer is bound to
        // both targets here.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbuffers[0]);
        CheckGLError(19);
        long diff = System.currentTimeMillis() - timer;
        Log("Blit frame buffer: " + currentBufferIndex + ":" + diff);
        timer += diff;

        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbuffers[currentBufferIndex]);
        CheckGLError(20);
        // With a pack buffer bound, the last argument is an offset into that buffer, and the read
        // can finish on the GPU without the CPU waiting for it.
        GLES30.glReadPixels(0, 0, captureWidth, captureHeight, GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, 0);
        CheckGLError(21);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        CheckGLError(24);
        diff = System.currentTimeMillis() - timer;
        Log("Read pixels: " + currentBufferIndex + ":" + diff);
        timer += diff;

        updateCount++;

        //Map old buffer for use
        if(updateCount > 4) {
            // Mapping trails the read by one call, which gives each read a frame to finish; the
            // check waits for the fifth call, when all four buffers hold a frame.
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbuffers[oldBufferIndex]);
            CheckGLError(25);
            ByteBuffer mapped = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, BugeyeAndroidProxy.bufferSize, GLES30.GL_MAP_READ_BIT);
            CheckGLError(26);
            // The mapping is valid only until the unmap below, so the static field that the stream
            // thread reads is given a copy of its bytes.
            buffer = mapped == null ? null : ByteBuffer.allocate(bufferSize).put(mapped).position(0);
            GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
            CheckGLError(27);
            diff = System.currentTimeMillis() - timer;
            Log("Map buffer: " + diff);
        }

        // Unbinding the pack buffer lets later glReadPixels calls elsewhere write to client memory
        // as usual.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        CheckGLError(28);
    }

    /**
     * False, so CheckGLError never queries glGetError; the index passed in only tags which call
     * site logged.
     */
    private static Boolean checkGLErrors = false;
    public static void CheckGLError(int index) {
        if(checkGLErrors) {
            int error = GLES30.glGetError();
            if (error != GLES30.GL_NO_ERROR) {
                Log("GL Error " + index + " : " + error);
            }
        }
    }

    /**
     * Verbose log under the tag Bugeye, prefixed with updateCount so that each line can be tied to
     * a frame.
     */
    public static void Log(String log) {
        if (logEnabled) {
            Log.v("Bugeye", BugeyeAndroidProxy.updateCount + ":::" + log);
        }
    }
}
