/*
 * Plays a video URL passed in the "path" intent extra through an ijkplayer IjkVideoView with an
 * Android media controller attached. When the URL contains "rtmp", it also starts a CtrlEvent
 * remote-control session and records the URL in play history. In that case it also hides the
 * player's own controls and shows a back button that forwards a back key through CtrlEvent. Touch
 * events are handed to CtrlEvent as well. Playback pauses and resumes with the activity, and the
 * system bars are hidden while resumed and shown again when paused. On destroy, playback stops
 * and, for rtmp sessions, WltMqttService is stopped.
 */
package com.mireren.mobileremotectrl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import me.jessyan.autosize.internal.CustomAdapt;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.media.AndroidMediaController;
import tv.danmaku.ijk.media.widget.media.IjkVideoView;

public class VideoActivity extends Activity implements View.OnClickListener,CustomAdapt {
    //这里未处理视频横竖屏问题（把视频和横竖屏都实现很麻烦。暂未做处理）
    //加载ijkplayer
    IjkVideoView videoView;
    Button btn_sendback;
    CtrlEvent ctrlEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // init player
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        btn_sendback = findViewById(R.id.btn_back);

        videoView = findViewById(R.id.ijkPlayer);


        String playUrl = getIntent().getStringExtra("path");
        // isShowCtrl is a static flag on IjkVideoView, so every new activity sets it back to true,
        // and only an rtmp URL turns it off; otherwise a previous rtmp session's value would carry
        // over.
        IjkVideoView.isShowCtrl = true;

        // The back button becomes visible only in the rtmp branch, which is also the only place
        // ctrlEvent is created, so onClick can rely on ctrlEvent being set.
        btn_sendback.setVisibility(View.GONE);

        //提供快捷键操作功能
        if(playUrl.contains("rtmp")){
            ctrlEvent = new CtrlEvent(this,videoView);
            ctrlEvent.startCtrlService(playUrl);
            IjkVideoView.isShowCtrl = false;
            btn_sendback.setVisibility(View.VISIBLE);
            PlayHistoryActivity.saveRtmpPlayUrl(this,playUrl);
        }

        AndroidMediaController controller = new AndroidMediaController(this, false);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(playUrl));
        videoView.start();
    }

    /**
     * Requests the opposite of the given orientation: a portrait value asks for landscape, and any
     * other value, including landscape or undefined, asks for portrait.
     */
    private void setOrientation(int orientation){
        if (orientation == Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    //派发临时事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ctrlEvent only exists for rtmp streams
        if (ctrlEvent != null) {
            ctrlEvent.onTouchEvent(event);
        }
        // The event still reaches the default Activity handling, so CtrlEvent observes touches
        // without consuming them.
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_back){
            ctrlEvent.onKeyDown(KeyEvent.KEYCODE_BACK);
        }
    }

    /**
     * Chooses system UI flags by API level: from KitKat on, immersive sticky mode hides the
     * navigation and status bars and shows them only briefly after a swipe.
     */
    protected void hideBottomUIMenu() {//隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Counterpart of hideBottomUIMenu, called from onPause: from KitKat on it keeps only the
     * fullscreen flag, so the navigation bar returns while the status bar stays hidden.
     */
    public void visibleSystemUi() {//显示虚拟按键

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the video and restoring the navigation bar here pairs with onResume, which
        // resumes the video and hides the bars again.
        videoView.pause();
        visibleSystemUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        // the control service started for an rtmp stream ends with its player
        if (ctrlEvent != null) {
            stopService(new Intent(this, WltMqttService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
        hideBottomUIMenu();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Together with isBaseOnWidth, this implements AndroidAutoSize's CustomAdapt, so this screen's
     * layouts are scaled as if the screen width were 540 dp.
     */
    @Override
    public float getSizeInDp() {
        return 540;
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }
}
