/*
 * Home screen: shows an image carousel and sends taps on its four entries to QR scanning, play
 * history, local videos or LAN remote control. initData builds the carousel list before initView
 * hands it to the banner, and the permission request comes last in onCreate. The carousel starts
 * with one bundled image, which is replaced by ad image URLs when AdHelper has any.
 */
package com.mireren.mobileremotectrl;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.mireren.ad.AdHelper;
import com.mireren.common.GlideImageLoader;
import com.mireren.common.PermissionUtils;
import com.mireren.tools.AdInformation;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    String TAG = "MainActivity";
    AdHelper adHelper;
    List imgIdList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initData();
        initView();
        PermissionUtils.getInstance().needPermission(100, this);
    }

    private void initData() {
        imgIdList = new ArrayList<>();
        imgIdList.add(R.mipmap.bg_ad);
        adHelper = new AdHelper(this);
        adHelper.onCheckMoblieInfor();
        List list = adHelper.getAdlist();
        // If AdHelper returns any ads, the bundled image is dropped and the list holds only their
        // url values; otherwise the single resource id stays.
        if(list.size() >0){
            imgIdList.clear();
            for (int i = 0; i <list.size() ; i++) {
                AdInformation adInformation = (AdInformation) list.get(i);
                imgIdList.add(adInformation.url);
            }
        }

    }

    private void initView() {
        Banner banner = findViewById(R.id.banner);
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置图片集合
        banner.setImages(imgIdList);
        banner.setDelayTime(3000);//设置轮播停留时间
        //banner设置方法全部调用完毕时最后调用
        banner.start();
    }

    @Override
    public void onClick(View v) {
        // Each entry is matched by view id; any other id does nothing.
        if(v.getId() == R.id.tv_scan_qrcode){
            //扫描二维码
            if(!WltMqttService.isConnectIsNormal(this)){
                Toast.makeText(MainActivity.this, R.string.not_connect_network, Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(new Intent(this,MyScanActivity.class));
        }else if(v.getId() == R.id.tv_history){
            //历史记录
            startActivity(new Intent(this,PlayHistoryActivity.class));
        }else if(v.getId() == R.id.tv_local_videoplay){
            //本地视频
            startActivity(new Intent(this,VideoListActivity.class));
        }else if(v.getId() == R.id.tv_local_rtsp){
            //局域网远控
            startActivity(new Intent(this,LocalRemoteCtrlActivity.class));
        }
    }
}
