package com.brilanor.kumite;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the part of the game engine, which is not here: it calls Init once, draws each frame
 * through the GPU stand-in and calls UpdateBuffers after it, and starts, pauses, resumes and stops
 * the stream as a player would. The README tells how to run it and watch the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamExample {

    static final int SCREEN_WIDTH = 1920;
    static final int SCREEN_HEIGHT = 1080;
    static final float[] RED = {1, 0, 0};
    static final float[] BLUE = {0, 0, 1};
    static final float[] WHITE = {1, 1, 1};

    @Test
    public void stream() throws InterruptedException {
        // Sends Robolectric's Log output to standard out, so the proxy's log lines show while the
        // example runs.
        ShadowLog.stream = System.out;
        // Frame rate, capture width and height and the URL can each be set as a system property;
        // the capture defaults to 1280x720 while the screen is 1920x1080.
        int framerate = Integer.getInteger("framerate", 30);
        BugeyeAndroidProxy.Init(true, RuntimeEnvironment.getApplication(), SCREEN_WIDTH, SCREEN_HEIGHT,
                Integer.getInteger("width", 1280), Integer.getInteger("height", 720), framerate, 3, "ultrafast");
        BugeyeAndroidProxy.StartStream(System.getProperty("url", "rtmp://127.0.0.1:1935/live/demo"));
        play(framerate, 6000);
        BugeyeAndroidProxy.PauseStream();
        play(framerate, 1000);
        BugeyeAndroidProxy.ResumeStream();
        play(framerate, 2000);
        BugeyeAndroidProxy.StopStream();
    }

    /** Renders frames at the frame rate for the given time, a white square moving across the screen. */
    static void play(int framerate, long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Frame count is millis * framerate / 1000, truncated: 6000 ms at 30 fps gives 180 frames.
        for (int frame = 0; frame < millis * framerate / 1000; frame++) {
            // The square moves one pixel every 4 ms, 250 pixels a second, and wraps at the screen
            // width.
            draw(RED, BLUE, (int) (System.currentTimeMillis() / 4 % SCREEN_WIDTH));
            BugeyeAndroidProxy.UpdateBuffers();
            // Each frame's deadline is counted from start, not from the last frame, so late frames
            // do not add up; when behind, it does not sleep.
            Thread.sleep(Math.max(0, start + (frame + 1) * 1000L / framerate - System.currentTimeMillis()));
        }
    }

    /** Draws the screen as a game would: its top half in one colour, its bottom half in another, a white square at x. */
    static void draw(float[] top, float[] bottom, int x) {
        GLES20.glViewport(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The scissor box limits each glClear to one rectangle; the test is turned off again after
        // drawing.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // GL counts y from the bottom, so a box starting at half the height is the top half.
        fill(0, SCREEN_HEIGHT / 2, SCREEN_WIDTH, SCREEN_HEIGHT / 2, top);
        fill(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT / 2, bottom);
        // A 135-pixel square at y 270 to 405, inside the bottom half.
        fill(x, SCREEN_HEIGHT / 4, SCREEN_HEIGHT / 8, SCREEN_HEIGHT / 8, WHITE);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    private static void fill(int x, int y, int width, int height, float[] rgb) {
        GLES20.glScissor(x, y, width, height);
        GLES20.glClearColor(rgb[0], rgb[1], rgb[2], 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
