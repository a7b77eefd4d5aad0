/*
 * Decodes compressed video frames with Android MediaCodec on a background thread, in two passes.
 * The constructor configures a decoder without the output surface, and start launches mNewDecoder.
 * That thread takes each frame from RtspFrameJni.getFrame, queues it to the codec and also saves
 * it in a bounded queue. Once the codec reports an output format with a positive height, the
 * thread stores that size and calls stop to release the codec; reDecodeH264 then configures a new
 * decoder with the Surface at that size and starts a fresh thread. The second pass decodes the
 * saved frames and any given to FeedData before going back to the native source, and renders each
 * output buffer.
 */
package com.mireren.rtsp.frame;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DecodeBuffer {
    private String TAG = "DecodeBuffer";
    /**
     * Render target used only in the second pass; the first pass configures the codec without it.
     */
    private Surface surface;
    /**
     * width and height start as the caller's size hint and are overwritten by the decoder thread
     * with the size the codec reports, which the second configuration then uses.
     */
    private int width;
    private int height;

    /**
     * Null before a successful initDecode and again after stop; start treats null as having no
     * decoder and returns -1.
     */
    private MediaCodec mMediaCodec = null;
    /**
     * Thread running mNewDecoder; start replaces it, including the restart made from reDecodeH264.
     */
    private Thread mThread = null;
    private RtspFrameJni rtspFrameJni = null;

    /**
     * Holds frames from FeedData and frames saved during the first pass; the decoder thread reads
     * it only in the second pass.
     */
    private final BlockingQueue<byte[]> mBlockingQueue;

    private Runnable MediaCodecHigherAndroid4_4 = new Runnable() {
        @Override
        public void run() {
            mMediaCodec.start();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    byte[] frameData = mBlockingQueue.take();
                    int sampleSize = frameData.length;
                    int inputBufferId = mMediaCodec.dequeueInputBuffer(-1);
                    if (inputBufferId >= 0) {
                        ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);
                        try {
                            inputBuffer.put(frameData, 0, sampleSize);
                        } catch (Exception e) {
                            Log.e(TAG, "wrong , buffer clear ");
                        }
                        // 将输入的帧数据放入到队列
                        if (sampleSize > 0) {
                            mMediaCodec.queueInputBuffer(inputBufferId, 0, sampleSize, System.currentTimeMillis(), 0);
                            Log.e(TAG, "put data  , len=" + sampleSize);
                        }

                        //获取输出
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        int outputBufferId = mMediaCodec.dequeueOutputBuffer(bufferInfo, 100000);
                        if (outputBufferId >= 0) {
                            mMediaCodec.releaseOutputBuffer(outputBufferId, true);
                            Log.e(TAG, "decode succeed outputBufferId=" + outputBufferId);
                        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat mNewFormat = mMediaCodec.getOutputFormat();
                            int mVideoWidth = mNewFormat.getInteger("width");
                            int mVideoHeight = mNewFormat.getInteger("height");
                            Log.e(TAG, "INFO_OUTPUT_FORMAT_CHANGED outputBufferId=" + outputBufferId + ";VideoWidth=" + mVideoWidth + ";mVideoHeight=" + mVideoHeight);
                        } else {
                            Log.e(TAG, "INFO_TRY_AGAIN_LATER outputBufferId=" + outputBufferId);
                        }
                    } else {
                        Log.e(TAG, "wrong , inputBufferId<0 ");
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private Runnable MediaCodecLowerAndroid4_4 = new Runnable() {
        @Override
        public void run() {
            mMediaCodec.start();
            ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    byte[] nalbuffer = mBlockingQueue.take();
                    int length = nalbuffer.length;

                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int inIndex = mMediaCodec.dequeueInputBuffer(-1);
                    Log.e(TAG, "dequeueInputBuffer inIndex return " + inIndex + ";queue size=" + mBlockingQueue.size());

                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        //清空buffer
                        try {
                            buffer.clear();
                            buffer.put(nalbuffer, 0, length);
                        } catch (Exception e) {
                            Log.e(TAG, "wrong , buffer clear ");
                        }
                        //将包含数据的缓冲队列添加到状态队列中
                        if (length > 0) {
                            mMediaCodec.queueInputBuffer(inIndex, 0, length, 0, 0);
                        }
                    }
                    int outIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.e(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                            outputBuffers = mMediaCodec.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // Subsequent data will conform to new format.
                            Log.e(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            //如果为正值， 则表示输出数据的buffer 的索引
                            ByteBuffer buffer = outputBuffers[outIndex];
                            mMediaCodec.releaseOutputBuffer(outIndex, true);
                            break;
                    }
                    Log.d(TAG, "decode finished");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    };

    /**
     * Sets up the first pass: isDecodeWh is true, so initDecode configures the codec without the
     * surface and uses width and height only as a hint. Nothing is decoded until start is called.
     */
    public DecodeBuffer(Surface surface, String mimeType, int width, int height, RtspFrameJni rtspFrameJni) {
        this.mimeType = mimeType;
        this.surface = surface;
        this.width = width;
        this.height = height;
        // 创建解码器
        isDecodeWh = true;
        initDecode(isDecodeWh);
        // Capacity 1000: FeedData and the first pass block in put once that many frames are
        // waiting.
        mBlockingQueue = new LinkedBlockingQueue<byte[]>(1000);
        this.rtspFrameJni = rtspFrameJni;
    }


// 初始化 解码器
    private void initDecode(boolean isDecodeWh) {
        // On IOException mMediaCodec keeps its previous value, which is null both at construction
        // and after stop has run.
        try {
            mMediaCodec = MediaCodec.createDecoderByType(mimeType);
        } catch (IOException e) {
            e.printStackTrace();
            // no codec: start returns -1
            return;
        }
        // 创建格式
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // 配置解码器
        if (isDecodeWh) {
            // Without a surface, output buffers go back to the codec without being shown; this
            // pass only needs the reported output format.
            mMediaCodec.configure(format, null, null, 0);
        } else {
            // Second pass: output buffers released with render set to true are drawn onto surface.
            mMediaCodec.configure(format, surface, null, 0);
        }
        Log.d(TAG, "initDecode: " + format.toString());
    }



    /**
     * Returns -1 when no codec exists, for example after stop or a failed creation; otherwise it
     * starts a thread running mNewDecoder and returns 0.
     */
    public int start() {
        Log.d(TAG, "start: " + mMediaCodec);
        if (mMediaCodec == null) {
            return -1;
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            mThread = new Thread(mNewDecoder);
            Log.e(TAG, "Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT");
        } else {
            mThread = new Thread(mNewDecoder);
            Log.e(TAG, "Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT");
        }
        // Runs twice per stream: once for the owner and once from reDecodeH264 on the first
        // decoder thread, after which mThread names the second-pass thread.
        mThread.start();
        return 0;
    }

    /**
     * 把数据放入解码队列
     */
    public Boolean FeedData(byte[] frameData) {
        if (mBlockingQueue != null) {
            try {
                // Blocks while 1000 frames are waiting; the frame is then decoded in the second
                // pass before any frame from the native source.
                mBlockingQueue.put(frameData);
                Log.d(TAG, "mBlockingQueue.size=" + mBlockingQueue.size());
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Only an interrupt during that wait reports false.
                return false;
            }
        }
        return true;
    }

    /**
     * Clearing isDecoding makes mNewDecoder leave its loop after the current iteration, which
     * is waited for before the codec is released. The decoder thread itself also calls this
     * method once the first pass learns the size; the frames that pass saved are kept for the
     * second.
     */
    public void stop() {
        isDecoding = false;
        if (mThread != null) {
            // The loop tests only isDecoding, so the interrupt alone does not end it.
            mThread.interrupt();
        }
        try {
            // (the decoder thread, having just interrupted itself, does not wait here)
            if (mThread != null) {
                mThread.join();
            }
            // Skipped when join throws, so after a self-stop the field still names the old thread
            // until the start call in reDecodeH264 replaces it.
            mThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A stop with no codec, such as a second call, returns here after the thread has been
        // handled.
        if (mMediaCodec == null) {
            return;
        }
        // The codec must be stopped before it is released; the field then becomes null, so start
        // returns -1 until initDecode succeeds again.
        mMediaCodec.stop();
        mMediaCodec.release();
        mMediaCodec = null;
        // A stop during the second pass drops any frames still queued.
        if (!isDecodeWh) {
            mBlockingQueue.clear();
        }
    }


    String mimeType;
    boolean isDecodeWh;
    /**
     * Filled by each dequeueOutputBuffer call in mNewDecoder with the latest output buffer's
     * offset, size, time and flags.
     */
    MediaCodec.BufferInfo mediaCodecBufferInfo = null;
    /**
     * volatile because stop writes it from the owner's thread while the decoder thread reads it on
     * every loop.
     */
    volatile boolean isDecoding = false;

    FileWriter out = null;
    /**
     * Both passes run this loop, and isDecodeWh selects their behaviour. Each iteration feeds one
     * input buffer and then takes at most one output without waiting.
     */
    private Runnable mNewDecoder = new Runnable() {
        @Override
        public void run() {

            // Reset at the start of each pass, so the restarted thread runs its loop and does not
            // repeat the rebuild.
            isDecoding = true;
            isReDecode = false;
            mMediaCodec.start();

            while (isDecoding) {
                try {
                    // A timeout of -1 waits without limit for a free input buffer.
                    int inIndex = mMediaCodec.dequeueInputBuffer(-1);
                    if (inIndex >= 0) {
                        final ByteBuffer byteBuffer;
                        // getInputBuffer exists from API 21; older versions index the buffer array
                        // instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            byteBuffer = mMediaCodec.getInputBuffer(inIndex);
                        } else {
                            byteBuffer = mMediaCodec.getInputBuffers()[inIndex];
                        }
                        byte[] bytes = null;
                        if (!isDecodeWh) {
                            //判断当前是否是宽高解码
                            bytes = mBlockingQueue.poll();
                        }
                        // In the first pass bytes is always null here, so every frame comes from
                        // the native source; in the second pass native frames are used only once
                        // the queue is empty.
                        if (bytes == null) {
                            bytes = rtspFrameJni.getFrame();
                        }
                        if (isDecodeWh) {
                            //宽高第一次解码，保存宽高解码数据
                            mBlockingQueue.put(bytes);
                        }
                        Log.d(TAG, "run: " + bytes.length);
                        // nanoTime in microseconds; for example, 2_000_000_000 becomes 2_000_000.
                        long presentationTimeUs = System.nanoTime();
                        // clear sets the position to 0 and the limit to capacity before the copy;
                        // a frame larger than the buffer throws BufferOverflowException, which is
                        // caught at the end of the loop.
                        byteBuffer.clear();
                        byteBuffer.put(bytes, 0, bytes.length);
                        mMediaCodec.queueInputBuffer(inIndex, 0, bytes.length, presentationTimeUs / 1000, 0);
                    }

                    mediaCodecBufferInfo = new MediaCodec.BufferInfo();
                    // A timeout of 0 polls without waiting; a negative result means no output yet
                    // or a status code such as a format change.
                    int outIndex = mMediaCodec.dequeueOutputBuffer(mediaCodecBufferInfo, 0);

                    if (outIndex >= 0) {
                        // Rendering takes effect only in the second pass; in the first, the buffer
                        // simply returns to the codec.
                        mMediaCodec.releaseOutputBuffer(outIndex, true);
                    }
                    // In the first pass, the output format the decoder reports, once it has a
                    // positive height, ends the pass. Its size is copied into width and height,
                    // stop releases the codec and clears isDecoding, and isReDecode requests a
                    // rebuild.
                    if (isDecodeWh && outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        //只有在宽高解码的时候才能进入
                        MediaFormat mNewFormat = mMediaCodec.getOutputFormat();
                        int mediaW = mNewFormat.getInteger("width");
                        int mediaH = mNewFormat.getInteger("height");
                        // A report with height 0 is ignored, and the first pass goes on decoding.
                        if (mediaH > 0) {
                            width = mediaW;
                            height = mediaH;
                            stop();
                            isReDecode = true;
                        }
                        Log.d(TAG, "run:mediaW " + mediaW + "  " + mediaH);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs on this decoder thread after its loop ends, so the second-pass thread is
            // started from here and this one then finishes.
            if (isReDecode) {
                Log.d(TAG, "run: isReDecode");
                reDecodeH264();//重新初始化硬解码。
            }
        }
    };
    /**
     * Written and read only on the decoder thread.
     */
    boolean isReDecode;

    /**
     * 重新初始化硬解码
     */
    private void reDecodeH264() {
        // Must be cleared before initDecode so the codec gets the surface, and before start so the
        // new thread reads the queue.
        isDecodeWh = false;
        initDecode(isDecodeWh);
        start();
    }
}
