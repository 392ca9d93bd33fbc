package com.brilanor.kumite;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Calls BugeyeAndroidProxy as a game engine does, on the GPU stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BugeyeAndroidProxyTest {

    @Before
    public void freshProcess() {
        // The proxy keeps its state in static fields that outlive a test in the same JVM;
        // resetting them here makes each test start as a newly started process would.
        BugeyeAndroidProxy.updateCount = 0;
        BugeyeAndroidProxy.currentBufferIndex = -1;
        BugeyeAndroidProxy.buffer = null;
    }

    private static void init(boolean log, int width, int height, int framerate) {
        // The screen size always matches StreamExample's, because StreamExample.draw paints a
        // 1920x1080 screen no matter what capture size is passed.
        BugeyeAndroidProxy.Init(log, RuntimeEnvironment.getApplication(), StreamExample.SCREEN_WIDTH, StreamExample.SCREEN_HEIGHT, width, height, framerate, 3, "ultrafast");
    }

    /** Streams to a file under target/, which FFmpeg writes as the same FLV that it sends over RTMP. */
    private static FFmpegFrameGrabber stream(String name, int width, int height, int framerate, long millis, long pausedMillis) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root where target/ exists.
        String file = new File("target", name).getPath();
        init(true, width, height, framerate);
        BugeyeAndroidProxy.StartStream(file);
        StreamExample.play(framerate, millis);
        BugeyeAndroidProxy.PauseStream();
        StreamExample.play(framerate, pausedMillis);
        BugeyeAndroidProxy.ResumeStream();
        StreamExample.play(framerate, 1000);
        BugeyeAndroidProxy.StopStream();
        // The grabber is opened only after StopStream, so it reads a finished file; callers close
        // it with try-with-resources.
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.start();
        return grabber;
    }

    private static void assertColour(float[] expected, byte red, byte green, byte blue, int tolerance) {
        byte[] actual = {red, green, blue};
        for (int i = 0; i < 3; i++) {
            // The masked byte is unsigned, so for RED {1, 0, 0} the red byte 0xff gives -1 & 0xff
            // = 255, which equals 1 * 255.
            assertEquals(expected[i] * 255, actual[i] & 0xff, tolerance);
        }
    }

    @Test
    public void capturesTheScreenScaledAndTopSideUpFromTheFifthUpdate() {
        init(false, 160, 120, 30);
        // Asserting null before each of the five updates requires the buffer to stay empty through
        // the first four; it is read only after the fifth.
        for (int i = 0; i < 5; i++) {
            assertNull(BugeyeAndroidProxy.buffer);
            StreamExample.draw(StreamExample.RED, StreamExample.BLUE, 0);
            BugeyeAndroidProxy.UpdateBuffers();
        }
        ByteBuffer buffer = BugeyeAndroidProxy.buffer;
        // 160 * 120 pixels at three bytes each give 57600 bytes.
        assertEquals(160 * 120 * 3, buffer.remaining());
        for (int x = 0; x < 160; x++) {
            int top = x * 3;
            // Row 119 is the last row. Red in row 0 shows that GL's bottom-up rows were flipped.
            // The white square at GL rows 270 to 405 scales by 120/1080 to rows 30 to 45 from the
            // bottom, so it never reaches either checked row.
            int bottom = (119 * 160 + x) * 3;
            assertColour(StreamExample.RED, buffer.get(top), buffer.get(top + 1), buffer.get(top + 2), 0);
            assertColour(StreamExample.BLUE, buffer.get(bottom), buffer.get(bottom + 1), buffer.get(bottom + 2), 0);
        }
    }

    @Test
    public void streamsH264WithAacAtTheCaptureSizeTopSideUp() throws Exception {
        try (FFmpegFrameGrabber grabber = stream("stream.flv", 320, 240, 30, 3000, 0)) {
            assertEquals(AV_CODEC_ID_H264, grabber.getVideoCodec());
            assertEquals(AV_CODEC_ID_AAC, grabber.getAudioCodec());
            assertEquals(320, grabber.getImageWidth());
            assertEquals(240, grabber.getImageHeight());
            Frame frame;
            // Timestamps are in microseconds, so this stops at the first image at or after 2.5 s,
            // well inside the 3 s that were streamed.
            while ((frame = grabber.grabImage()) != null && grabber.getTimestamp() < 2500000) {
            }
            ByteBuffer bgr = (ByteBuffer) frame.image[0];
            int bottom = 239 * frame.imageStride;
            // The decoded image is BGR, so indices 2, 1, 0 are red, green and blue. The tolerance
            // of 40 allows for lossy H.264 coding and colour conversion.
            assertColour(StreamExample.RED, bgr.get(2), bgr.get(1), bgr.get(0), 40);
            assertColour(StreamExample.BLUE, bgr.get(bottom + 2), bgr.get(bottom + 1), bgr.get(bottom), 40);
        }
    }

    @Test
    public void setsTheBitrateByCaptureHeightAndFramerate() throws Exception {
        // Only the reported video bitrate is checked, so half a second of streaming is enough.
        try (FFmpegFrameGrabber grabber = stream("bitrate.flv", 1280, 720, 60, 500, 0)) {
            assertEquals(4224000, grabber.getVideoBitrate());
        }
    }

    @Test
    public void sendsNoFramesWhilePaused() throws Exception {
        try (FFmpegFrameGrabber grabber = stream("pause.flv", 320, 240, 30, 1500, 1000)) {
            long gap = 0;
            long last = -1;
            AVPacket packet;
            while ((packet = grabber.grabPacket()) != null) {
                if (packet.stream_index() == grabber.getVideoStream()) {
                    // Tracks the largest step between consecutive video timestamps. FLV timestamps
                    // are milliseconds, so at 30 fps the steps are about 33, and the 1000 ms pause
                    // should give one step near 1000, for example 1467 then 2480 gives 1013.
                    gap = last < 0 ? 0 : Math.max(gap, packet.pts() - last);
                    last = packet.pts();
                }
            }
            assertEquals(1000, gap, 250);
        }
    }

    /** The one stream thread that runs now. */
    private static Thread rtmpThread() {
        // The reduce throws as soon as two threads named rtmp exist, and get throws when there are
        // none, so this returns the only one.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("rtmp")).reduce((a, b) -> {
            throw new AssertionError("two rtmp threads");
        }).get();
    }

    @Test
    public void stopEndsTheStreamThread() throws Exception {
        init(false, 320, 240, 30);
        String file = new File("target", "stop.flv").getPath();
        BugeyeAndroidProxy.StartStream(file);
        StreamExample.play(30, 500);
        Thread first = rtmpThread();
        // A second StartStream while streaming must have ended the first thread by the time it
        // returns, so no two stream threads overlap.
        BugeyeAndroidProxy.StartStream(file);
        assertFalse(first.isAlive());
        StreamExample.play(30, 500);
        Thread second = rtmpThread();
        BugeyeAndroidProxy.StopStream();
        // This is checked right after StopStream returns, so StopStream must wait for the thread
        // to finish.
        assertFalse(second.isAlive());
    }

    @Test
    public void startThrowsAndStartsNoThreadWhenTheRecorderFails() {
        init(false, 320, 240, 30);
        // target/missing does not exist, so the file cannot be opened; StartStream must report
        // that as IllegalStateException and leave no rtmp thread behind.
        assertThrows(IllegalStateException.class, () -> BugeyeAndroidProxy.StartStream(new File("target/missing", "start.flv").getPath()));
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("rtmp")));
        // StopStream after a failed start must not throw.
        BugeyeAndroidProxy.StopStream();
    }

    @Test
    public void logsUnderTheBugeyeTagOnlyWhenEnabled() {
        init(false, 160, 120, 30);
        assertTrue(ShadowLog.getLogsForTag("Bugeye").isEmpty());
        init(true, 160, 120, 30);
        // The second Init, with logging on, writes the first Bugeye entry; the first Init wrote
        // none.
        assertTrue(ShadowLog.getLogsForTag("Bugeye").get(0).msg.startsWith("0:::Initialised with screen resolution: 1920x1080"));
    }

    @Test
    public void manifestDeclaresAndUsesTheAppPermission() throws Exception {
        // Reads the manifest source relative to the working directory and checks that the
        // package's own C2D_MESSAGE permission is both declared and requested.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")));
        assertTrue(manifest.contains("<permission android:name=\"" + Manifest.permission.C2D_MESSAGE + "\""));
        assertTrue(manifest.contains("<uses-permission android:name=\"" + Manifest.permission.C2D_MESSAGE + "\""));
    }
}
