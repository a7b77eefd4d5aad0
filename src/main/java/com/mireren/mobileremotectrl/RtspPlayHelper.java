/*
 * Plays an RTSP stream on a SurfaceView through ControlCLient and runs a two-way audio link with
 * the same host over a plain TCP socket. The constructor halves the music volume and creates the
 * client. onPlay starts the video and builds the recorder, the AudioTrack and the voice effects.
 * It then opens the socket on a new thread, which starts a microphone sender thread and a speaker
 * receiver thread. These threads share the volatile isRecording flag, the streams, player and
 * mAudioRecord, and each releases its own device when it ends; onBack ends both threads and
 * restores the saved volume.
 */
package com.mireren.mobileremotectrl;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import com.mireren.bean.RtspInfo;
import com.mireren.remote.controll.player.ControlCLient;
import com.mireren.tools.RemoteTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspPlayHelper {

    String TAG = "RtspPlayHelper";

    private ControlCLient mControlCLient = null;

    Activity activity;
    SurfaceView surfaceView;

    ProgressBar mProgressBar;
    RtspInfo rtspInfo;

    public RtspPlayHelper(Activity activity, SurfaceView surfaceView, ProgressBar progressBar, RtspInfo rtspInfo){
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.mProgressBar = progressBar;
        this.rtspInfo = rtspInfo;
        // Runs before the client exists and saves the volume that onBack restores.
        initVolume();
        //创建播放控制客户端对象
        mControlCLient = new ControlCLient(activity, new ControlCLient.ControlCLientCallBack() {

            @Override
            public int OnDebugMsgComing(String message) {
                return 0;
            }

            @Override
            public int OnServerInfoComing(String message, int videoheight, int videowidth) {
                return 0;
            }

            // Once the decoder is ready, the progress bar is hidden and the address is recorded in
            // both play lists.
            @Override
            public int OnDecoderPrepared(String message, int code) {

                //提示隐藏播放进度条
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });

                //保存播放记录
                PlayHistoryActivity.saveRtspPlayUrl(activity,rtspInfo.getRtspAddr());
                return 0;
            }

            @Override
            public int OnServerIpIsInvalid(String message, int code) {
                return 0;
            }

            @Override
            public int OnServerShutdown(String message, int code) {
                return 0;
            }

        });
    }

    AudioTrack player = null;
    private volatile boolean isRecording = false;
    private AudioRecord recorder = null;
    /**
     * initAudioRecord replaces this with the minimum buffer size for 44100 Hz mono 16-bit input.
     */
    int recordBuffersize=1024;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl automaticGainControl;
    private AcousticEchoCanceler acousticEchoCanceler;
    private AudioRecord mAudioRecord = null;

    public int sampleRateInHz = 44100;
    /**
     * -1 only until initAudioRecord stores the recorder's session id.
     */
    private int audioSessionId = -1;
    private int playerBufferSize;
    public void onPlay() {
        // Without a network connection a message is shown and nothing starts.
        if (!RemoteTools.getInit().isConnectingToInternet(activity)) {
            RemoteTools.getInit().showMessage(-1, activity);
            return;
        }

        String rtspSrvAddr = rtspInfo.getRtspAddr();
        Log.d(TAG,"onPlay: " + rtspSrvAddr + " " + rtspInfo.getRtspStreamWidth() +" " + rtspInfo.getRtspStreamheight());

        // With a null or empty address nothing starts, and no audio thread runs.
        if (mControlCLient != null && rtspSrvAddr != null && rtspSrvAddr.length() > 0) {
            //设置显示视频的Surface
            mControlCLient.setSurfaceView(surfaceView);
            //提交播放地址
            mControlCLient.play(rtspSrvAddr, rtspInfo.getRtspStreamWidth(), rtspInfo.getRtspStreamheight());
            // The recorder is built first so that its session id exists for initAudio and initAEC.
            initAudioRecord(sampleRateInHz);
            initAudio();
            initAEC();
            // Set before the audio thread starts, so that onBack, whenever it comes, ends the
            // microphone loop.
            isRecording = true;
            new Thread(new AudioSocket(rtspSrvAddr)).start();
        }
    }

    private static boolean isIPAddress(String str) {
        if (null == str) {
            return false;
        }
        Pattern pattern = Pattern.compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");
        Matcher m = pattern.matcher(str);
        return m.matches();
    }

    private void initAudioRecord(int sampleRateInHz) {
        audioSessionId = -1;      //音频会话id置为-1
        // This minimum size is also the chunk that write reads from the microphone.
        recordBuffersize = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRateInHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                recordBuffersize);
        // initAudio opens the track with this session id, so capture and playback share one audio
        // session.
        audioSessionId = mAudioRecord.getAudioSessionId();      //获取音频会话id
    }
    private void initAudio() {
        //播放所需的最小缓冲区大小
        playerBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // After initAudioRecord this holds the recorder's session id; the branch without it asks
        // for four times the minimum buffer.
        if (audioSessionId != -1) {
            //创建播放对象
            player = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playerBufferSize, AudioTrack.MODE_STREAM, audioSessionId);
        } else {
            player = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playerBufferSize * 4, AudioTrack.MODE_STREAM);
        }
        // Both channels play at half gain, and byteArray2ShortArray quarters the received samples
        // as well.
        player.setStereoVolume(0.5f,0.5f);//设置当前音量大小
    }
    /**
     * Attaches echo cancelling, noise suppression and gain control to the recorder's session, each
     * only if the device offers it and it has not been made already; a failed create leaves the
     * field null, and onBack skips null fields.
     */
    private void initAEC(){
        if (AcousticEchoCanceler.isAvailable()) {
            if (acousticEchoCanceler == null) {
                acousticEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
                if (acousticEchoCanceler != null) {
                    acousticEchoCanceler.setEnabled(true);
                }
            }
        }

        if (NoiseSuppressor.isAvailable()) {
            if (noiseSuppressor == null) {
                noiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                }
            }
        }

        if (AutomaticGainControl.isAvailable()) {
            if (automaticGainControl == null) {
                automaticGainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
                if (automaticGainControl != null) {
                    automaticGainControl.setEnabled(true);
                }
            }
        }
    }
    /**
     * On its own thread, plays PCM bytes from the socket until the stream ends or fails, then
     * releases the track.
     */
    private void read(final InputStream inputStream){
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    if (player != null){
                        // One read fills at most playerBufferSize bytes. The odd byte of an
                        // odd-sized chunk is kept at the start of the buffer for the next read.
                        byte[] buffer = new byte[playerBufferSize];
                        int left = 0;
                        player.play();
                        for (;;){
                            int size = inputStream.read(buffer, left, buffer.length - left);
                            // End of stream or a zero-length read ends playback.
                            if (size <= 0){
                                break;
                            }
                            if (size > 0){
                                // Example with no carried byte: a read of 5 bytes gives size 5,
                                // two shorts (4 bytes) are played, left becomes 1 and byte 4 moves
                                // to index 0; the next read starts at index 1 and counts that byte
                                // in.
                                size += left;
                                byte[] bytes = new byte[size];
                                System.arraycopy(buffer,0,bytes,0,size);
                                short[] shorts = byteArray2ShortArray(bytes);
                                player.write(shorts, 0, shorts.length);//向AudioTrack驱动中写数据
                                left = size % 2;
                                buffer[0] = buffer[size - 1];
                            }
                        }
                        inputStream.close();
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    try {
                        if (inputStream != null){
                            inputStream.close();
                        }
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                }
                if (player != null){
                    player.release();
                }
            }
        }.start();
    }
    /**
     * On its own thread, sends raw 16-bit mono microphone PCM to the socket, then stops and
     * releases the recorder.
     */
    private void write(final OutputStream outputStream){
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    // Loops until onBack clears isRecording. The recorder is stopped and the stream
                    // closed only after the read in progress returns.
                    if (mAudioRecord != null){
                        mAudioRecord.startRecording();
                        byte[] bytes = new byte[recordBuffersize];
                        while (isRecording){
                            //读取buffer中的数据
                            int bufferLen = mAudioRecord.read(bytes,0,recordBuffersize);
                            // A fresh array of the length just read, so only bytes the recorder
                            // filled are sent.
                            byte[] send = new byte[bufferLen];
                            System.arraycopy(bytes,0,send,0,bufferLen);
                            //写入服务端
                            outputStream.write(send);
                            outputStream.flush();
                        }
                        mAudioRecord.stop();
                        outputStream.close();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    try {
                        if (outputStream!= null){
                            outputStream.close();
                        }
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                }
                if (mAudioRecord != null){
                    mAudioRecord.release();
                }
            }
        }.start();
    }
    //byte 转short
    public short[] byteArray2ShortArray(byte[] data) {
        if (data == null){
            return null;
        }
        short[] retVal = new short[data.length / 2];
        for (int i = 0; i < retVal.length; i++){
            //小端序拼接，再右移两位以降低音量
            retVal[i] = (short) (((data[i * 2] & 0xff) | (data[i * 2 + 1] & 0xff) << 8));
            retVal[i] >>=2;
        }
        return retVal;
    }
    /**
     * Set by AudioSocket so that onBack can close the input side and end the receiving thread.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    class AudioSocket implements Runnable{
        private String rtspAddr;
        public AudioSocket(String rtspAddr){
            this.rtspAddr = rtspAddr;
        }
        @Override
        public void run() {
            try {
                Log.d(TAG, "run: "+rtspAddr);
                String host = Uri.parse(rtspAddr).getHost();
                // An address with no host makes trim throw, and control goes to the catch below.
                Socket socket = new Socket(host.trim(),32731);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // The sender starts before the receiver; this runnable ends once both threads are
                // running.
                write(outputStream);
                read(inputStream);
            }catch (Exception e){
                e.printStackTrace();
                // No link: neither thread runs to release the track or the recorder.
                player.release();
                mAudioRecord.release();
            }
        }
    }

    private AudioManager am = null;
    private int current = 100;
    /**
     * Example: a maximum of 15 sets the music stream to 7, the integer half; flag 0 shows no
     * volume panel.
     */
    private void initVolume(){
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);// 实例化AudioManager对象

        // AudioManager.STREAM_MUSIC为音乐播放的音频流，AudioManager.STREAM_SYSTEM为系统音频流
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); //获取移动设备中的最大音量
        // The previous volume is kept in current, and onBack sets it again.
        current = am.getStreamVolume(AudioManager.STREAM_MUSIC);//获取当前音量

        am.setStreamVolume(AudioManager.STREAM_MUSIC, max/2,0); // 给AudioManager传递音量值
    }

    public void onBack(){
        mControlCLient.Destroy();

        // Ends the microphone loop, and closing the link ends the playback thread. Each thread
        // releases its recorder or track.
        isRecording = false;
        try {
            if (inputStream != null){
                inputStream.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Effects that were unavailable or failed to create are null and are skipped.
        for (AudioEffect effect : new AudioEffect[]{acousticEchoCanceler, noiseSuppressor, automaticGainControl}){
            if (effect != null){
                effect.release();
            }
        }
        // Puts back the volume that initVolume saved.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
    }

    /**
     * Lets the activity forward touches and send back presses to the remote side.
     */
    public ControlCLient getmControlCLient() {
        return mControlCLient;
    }
}
