/*
 * Camera screen that scans a code and opens a player for the text it holds. The scan view reports
 * back to this activity through ScanListener. The camera is opened and scanning started in onStart
 * and both are stopped in onStop; they also start from onRequestPermissionsResult once the camera
 * permission is granted. A result beginning with "rtsp" goes to
 * LocalRemoteCtrlActivity.gotoRtspPlayActivity, and any other result goes to VideoActivity as the
 * "path" extra, with a sound played on each scan.
 */
package com.mireren.mobileremotectrl;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.mumu.loading.MMLoading;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import me.devilsen.czxing.Scanner;
import me.devilsen.czxing.ScannerManager;
import me.devilsen.czxing.code.BarcodeFormat;
import me.devilsen.czxing.compat.ActivityCompat;
import me.devilsen.czxing.compat.ContextCompat;
import me.devilsen.czxing.util.BarCodeUtil;
import me.devilsen.czxing.util.SoundPoolUtil;
import me.devilsen.czxing.view.ScanActivityDelegate;
import me.devilsen.czxing.view.ScanBoxView;
import me.devilsen.czxing.view.ScanListener;
import me.devilsen.czxing.view.ScanView;

public class MyScanActivity extends AppCompatActivity implements ScanListener{
    private static final int PERMISSIONS_REQUEST_CAMERA = 1;
    private ScanView mScanView;
    private SoundPoolUtil mSoundPoolUtil;
    private ScanActivityDelegate.OnScanDelegate scanDelegate;
    String TAG = "MyScanActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_scan);
        // The border size passed is 600 dp converted to pixels for this device's screen density.
        Scanner.with(this).setBorderSize(BarCodeUtil.dp2px(this,600));
        mScanView = findViewById(R.id.surface_view_scan);

        mScanView.setScanListener(this);

        findViewById(R.id.text_view_scan_album).setVisibility(View.GONE);

        scanDelegate = ScanActivityDelegate.getInstance().getScanDelegate();
        mSoundPoolUtil = new SoundPoolUtil();
        mSoundPoolUtil.loadDefault(this);

        // initData runs after mScanView is found, because it styles that view's scan box.
        initData();
        // If the permission is already held nothing is requested, and onStart opens the camera on
        // its own.
        requestPermission();

        findViewById(R.id.image_scan_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void initData() {
        // Without an "option" extra the scan box keeps its default colours and mmLoading stays
        // null.
        ScannerManager.ScanOption option = getIntent().getParcelableExtra("option");
        if (option == null) {
            return;
        }

        ScanBoxView scanBox = mScanView.getScanBox();
        scanBox.setCornerColor(option.getCornerColor());
        scanBox.setBorderColor(option.getBorderColor());

        scanBox.setScanLineColor(option.getScanLineColors());

        // Both cancel options are off, so neither the back key nor a tap outside dismisses the
        // dialog.
        mmLoading = new MMLoading.Builder(this)
                .setCancelable(false)
                .setCancelOutside(false).create();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mScanView.openCamera();
        mScanView.startScan();
    }

    @Override
    protected void onStop() {
        // Stopped in the reverse order of onStart: scanning first, then the camera.
        mScanView.stopScan();
        mScanView.closeCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Frees the scan view and the loaded sound as the activity ends.
        mScanView.onDestroy();
        mSoundPoolUtil.release();
        super.onDestroy();
    }

    /**
     * 扫码回调
     *
     * @param result 二维码
     * @param format 码制
     */
    @Override
    public void onScanSuccess(String result, BarcodeFormat format) {
        mSoundPoolUtil.play();

        if (result.startsWith("rtsp")){
            LocalRemoteCtrlActivity.gotoRtspPlayActivity(this,result);
        }else{
            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra("path", result);
                startActivity(intent);
        }
    }

    //ping服务器
    public boolean isHostReachable(String serverIP, Integer timeOut) {
        // Resolves the name and probes it with InetAddress.isReachable, blocking the calling
        // thread for up to timeOut milliseconds; it returns false on an unknown host, an I/O error
        // or no answer.
        boolean status = false;
        try {
            status = InetAddress.getByName(serverIP).isReachable(timeOut);
        } catch (UnknownHostException e) {
            Log.d(TAG, "socket.connect UnknownHostException");
        } catch (IOException e) {
            Log.d(TAG, "socket.connect IOException");
        }
        return status;
    }

    @Override
    public void onOpenCameraError() {
        // Only logs, so the screen stays open without a camera picture.
        Log.e("onOpenCameraError","onOpenCameraError");
    }

    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // An empty result means the request was cancelled, so the camera stays closed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mScanView.openCamera();
                mScanView.startScan();
            }
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Loading dialog created in initData when an option extra is present.
     */
    Dialog mmLoading;
}
