/*
 * Encodes the frames that BugeyeAndroidProxy publishes as H.264 video with filler AAC audio in
 * FLV, and pushes them to an RTMP address through an FFmpegFrameRecorder on its own thread. The
 * constructor configures the recorder, and start opens it and launches the thread. run then loops
 * at the frame interval, calling processFrame, which copies the shared RGB buffer, converts it to
 * BGR and records it with a wall-clock timestamp. pause and resume toggle sending without ending
 * the loop; destroy interrupts and joins the thread, then stops and releases the recorder and
 * images.
 */
package com.brilanor.kumite;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;
import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_RGB2BGR;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCvtColor;

class RTMPThread implements Runnable {
    private Thread t;
    private String name;
    private String rtmpUri;
    private int captureWidth;
    private int captureHeight;
    private int framerate;
    private int imageDepth;
    private String videoPreset;

    private int frameInterval;
    private long startTime = 0;
    private long timestampInterval;

    private OpenCVFrameConverter.ToIplImage converter;
    private FFmpegFrameRecorder recorder;
    private IplImage img;
    private IplImage bgrImg;

    private ByteBuffer sampleBuffer;

    /**
     * Written by the caller's thread and read by the loop, hence volatile.
     */
    private volatile boolean paused = false;
    private boolean destroyed = false;

    RTMPThread(String _name, String _rtmpUri, int _captureWidth, int _captureHeight, int _framerate, int _imageDepth, String _videoPreset) {
        name = _name;
        rtmpUri = _rtmpUri;
        captureWidth = _captureWidth;
        captureHeight = _captureHeight;
        framerate = _framerate;
        imageDepth = _imageDepth;
        videoPreset = _videoPreset;

        // Milliseconds slept per frame, by integer division: 30 fps gives 33, and a framerate of 0
        // throws ArithmeticException here.
        frameInterval = 1000 / framerate;
        timestampInterval = 1000000 / framerate;

        converter = new OpenCVFrameConverter.ToIplImage();
        // The last argument sets two audio channels, matching the two sample buffers that each
        // frame carries.
        recorder = new FFmpegFrameRecorder(rtmpUri, captureWidth, captureHeight, 2);

        // img receives the raw RGB bytes, and bgrImg receives the channel-swapped copy that is
        // encoded.
        img = IplImage.create(captureWidth, captureHeight, IPL_DEPTH_8U, imageDepth);
        bgrImg = IplImage.create(captureWidth, captureHeight, IPL_DEPTH_8U, imageDepth);

        // Bitrate is chosen by capture height, and 60 fps raises it at 720 and 1080; any other
        // height keeps 512000 and 500k. rateAndBuf is vbitrate divided by 1024 and written with k,
        // so 4224000 / 1024 gives 4125k.
        int vbitrate = 512000;
        String rateAndBuf = "500k";
        switch (captureHeight) {
            case 240:
                vbitrate = 512000;
                rateAndBuf = "500k";
                break;

            case 360:
                vbitrate = 716800;
                rateAndBuf = "700k";
                break;

            case 480:
                vbitrate = 1280000;
                rateAndBuf = "1250k";
                break;

            case 720:
                if (framerate == 60) {
                    vbitrate = 4224000;
                    rateAndBuf = "4125k";
                } else {
                    vbitrate = 3072000;
                    rateAndBuf = "3000k";
                }
                break;

            case 1080:
                if (framerate == 60) {
                    vbitrate = 6912000;
                    rateAndBuf = "6750k";
                } else {
                    vbitrate = 4608000;
                    rateAndBuf = "4500k";
                }
                break;
        }

        recorder.setInterleaved(false);
        recorder.setVideoOption("tune", "zerolatency");
        recorder.setImageWidth(captureWidth);
        recorder.setImageHeight(captureHeight);
        recorder.setVideoOption("preset", videoPreset);
        recorder.setVideoOption("strict", "experimental");
        recorder.setVideoOption("bf", "2");
        recorder.setVideoOption("profile:v", "baseline");
        recorder.setVideoBitrate(vbitrate);
        recorder.setVideoOption("maxrate", rateAndBuf);
        recorder.setVideoOption("bufsize", rateAndBuf);
        recorder.setVideoOption("deinterlace", "");
        recorder.setVideoCodec(AV_CODEC_ID_H264);
        recorder.setFormat("flv");
        recorder.setPixelFormat(AV_PIX_FMT_YUV420P);
        recorder.setFrameRate(framerate);
        // One keyframe every two seconds: at 30 fps, the GOP size and keyint_min are both 60.
        recorder.setGopSize(framerate * 2);
        recorder.setVideoOption("keyint_min", "" + framerate * 2);
        recorder.setAudioBitrate(128 * 1024);
        recorder.setSampleRate(44100);
        recorder.setAudioCodec(AV_CODEC_ID_AAC);

        // Filler audio of 1470 bytes of 0x04, reused unchanged for every frame.
        sampleBuffer = ByteBuffer.allocate(1470);
        for(int i = 0; i < 1470; i++) {
            sampleBuffer.put((byte) 0x04);
        }
    }

    public void start() {
        // A second start call does nothing once the thread exists.
        if (t == null)
        {
            try {
                recorder.start();
            } catch (FrameRecorder.Exception e) {
                BugeyeAndroidProxy.Log("Error: " + e.getMessage());
                e.printStackTrace();
                // No thread is started for a recorder that failed to start, and the caller is told.
                throw new IllegalStateException(e);
            }
            t = new Thread(this, name);
            t.start();
        }
    }

    @Override
    public void run() {
        // Destroy is checked once, before the loop begins; inside the loop the only way out is an
        // interrupt. While paused, the loop sends no frame and goes on sleeping.
        if(destroyed) {
            return;
        }
        try {
            while (true) {
                // Frames are sent only after the proxy's fifth UpdateBuffers call, the first one
                // that publishes a buffer. Processing time is subtracted from the sleep to hold
                // the interval: at 33 ms with 10 ms taken, the loop sleeps 23 ms, and it never
                // sleeps a negative amount.
                if(BugeyeAndroidProxy.updateCount > 4 && !paused) {
                    long timeBefore = System.currentTimeMillis();
                    processFrame();
                    long timeAfter = System.currentTimeMillis();
                    long timeTaken = timeAfter - timeBefore;
                    Thread.sleep(Math.max(frameInterval - timeTaken, 0));
                }
                else {
                    Thread.sleep(frameInterval);
                }
            }
        } catch (InterruptedException e) {
            BugeyeAndroidProxy.Log("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void processFrame() {
        // Until the first mapping the buffer is null, and the iteration sends nothing.
        if (BugeyeAndroidProxy.buffer != null) {
            long timer = System.currentTimeMillis();
            BugeyeAndroidProxy.buffer.order(ByteOrder.BIG_ENDIAN);
            // This put copies the bytes and advances the position of the shared buffer.
            img.getByteBuffer().put(BugeyeAndroidProxy.buffer);
            // The proxy reads GL_RGB, so red and blue are swapped here before conversion into a
            // Frame.
            cvCvtColor(img, bgrImg, CV_RGB2BGR);

            Frame frame = converter.convert(bgrImg);
            frame.sampleRate = 44100;

            //constant filler audio samples
            frame.samples = new Buffer[2];
            // Rewinds so that the recorder reads all 1470 bytes again; the same buffer serves as
            // both channels.
            sampleBuffer.position(0);
            frame.samples[0] = sampleBuffer;
            frame.samples[1] = sampleBuffer;

            long diff = System.currentTimeMillis() - timer;
            BugeyeAndroidProxy.Log("Frame conversion: " + diff);
            timer += diff;

            // startTime is set once, on the first recorded frame, to the time after that frame's
            // conversion.
            if (startTime == 0) {
                startTime = timer;
            }

            // Timestamp in microseconds since startTime, so 50 ms later gives 50000; it is only
            // ever pushed forward, so the recorder's own advancing timestamp is never set back.
            long timestamp = 1000 * (System.currentTimeMillis() - startTime);
            if (timestamp > recorder.getTimestamp()) {
                recorder.setTimestamp(timestamp);
            }

            // A failed record is logged and that frame is dropped; the loop goes on with the next
            // frame.
            try {
                recorder.record(frame);

            diff = System.currentTimeMillis() - timer;
            BugeyeAndroidProxy.Log("Frame record: " + diff + "::" + timestamp);
            } catch (FrameRecorder.Exception e) {
                BugeyeAndroidProxy.Log("Error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        // The interrupt ends the sleep in run, which throws InterruptedException and lets the loop
        // exit. The thread, if start got as far as it, is waited out before the recorder and images
        // are released, so that no frame is in flight on them.
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                BugeyeAndroidProxy.Log("Error: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Stop comes before release; if stop throws, release is skipped and recorder stays set.
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (FrameRecorder.Exception e) {
                BugeyeAndroidProxy.Log("Error: " + e.getMessage());
                e.printStackTrace();
            }
        }
        if (img != null) {
            img.release();
            img = null;
        }
        if (bgrImg != null) {
            bgrImg.release();
            bgrImg = null;
        }
    }
}
