/*
 * Full-screen player that hands its views and the "RtspInfo" extra to an RtspPlayHelper, which
 * plays the stream and runs the audio link. Touches are forwarded to the helper's control client.
 * The back key stops the helper and closes the screen, and the btn_back view sends a back press
 * through the control client.
 */
package com.mireren.mobileremotectrl;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import com.mireren.bean.RtspInfo;

public class RtspPlayActivity extends Activity implements View.OnClickListener{
    SurfaceView surfaceview1;
    ProgressBar progressbar1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtsp_play);

        // Views are looked up first, because the helper takes them in its constructor.
        initView();
        initData();
    }

    private void initData() {
        RtspInfo rtspInfo = (RtspInfo) getIntent().getSerializableExtra("RtspInfo");

        rtspPlayHelper = new RtspPlayHelper(this,surfaceview1,progressbar1,rtspInfo);

        rtspPlayHelper.onPlay();//播放
    }

    private void initView() {
        surfaceview1 = findViewById(R.id.surfaceview1);
        progressbar1 = findViewById(R.id.progressbar1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();



        // Stops the video and the audio threads and restores the volume the helper changed.
        rtspPlayHelper.onBack();
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch goes to the control client first; its return value is ignored, so normal
        // dispatch still follows.
        rtspPlayHelper.getmControlCLient().isDispatchedTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v ) {

        switch (v.getId()){


            case R.id.btn_back:{
                rtspPlayHelper.getmControlCLient().SendBackPress();
                break;
            }


        }
    }

    RtspPlayHelper rtspPlayHelper;
}
